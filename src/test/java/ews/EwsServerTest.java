package ews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The EWS stand-in driven through ews-java-api the way MailUtilities calls it. */
class EwsServerTest {
    private EwsServer server;

    @BeforeEach
    void start() throws Exception {
        server = new EwsServer(0).addUser("ewsuser", "secret").addToken("token-1").start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private static ExchangeService service(String url, String password) throws Exception {
        ExchangeService service = new ExchangeService();
        service.setUrl(new URI(url));
        service.setCredentials(new WebCredentials("ewsuser", password));
        return service;
    }

    private static String rootCause(Exception e) {
        Throwable t = e;
        while (t.getCause() != null) t = t.getCause();
        return t.toString();
    }

    /** The error-folder search of MailUtilities.checkErrorFolderConnectivity. */
    private static List<Folder> errorFolders(ExchangeService service, String folderName) throws Exception {
        FolderView fv = new FolderView(10);
        PropertySet ps = new PropertySet(BasePropertySet.IdOnly);
        ps.add(FolderSchema.DisplayName);
        fv.setPropertySet(ps);
        fv.setTraversal(FolderTraversal.Deep);
        SearchFilter sf = new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName);
        List<Folder> found = new ArrayList<>();
        for (Folder f : service.findFolders(WellKnownFolderName.Root, sf, fv).getFolders()) {
            if (folderName.equalsIgnoreCase(f.getDisplayName())) found.add(f);
        }
        return found;
    }

    @Test
    void inboxBindGivesTheCountOfItsMails() throws Exception {
        server.addItem("Inbox", "one");
        server.addItem("Inbox", "two");
        server.addItem("Inbox/Sub", "elsewhere");
        try (ExchangeService service = service(server.getUrl(), "secret")) {
            Folder inbox = Folder.bind(service, WellKnownFolderName.Inbox);
            assertEquals(2, inbox.getTotalCount());
            assertEquals(1, inbox.getChildFolderCount());
            assertEquals("Inbox", inbox.getDisplayName());
        }
    }

    @Test
    void wrongPasswordIs401AndWrongPathIs404() throws Exception {
        try (ExchangeService service = service(server.getUrl(), "wrong")) {
            Exception e = assertThrows(Exception.class, () -> Folder.bind(service, WellKnownFolderName.Inbox));
            assertTrue(rootCause(e).contains("(401)Unauthorized"), rootCause(e));
        }
        try (ExchangeService service = service("http://localhost:" + server.getPort() + "/EWS/Other.asmx", "secret")) {
            Exception e = assertThrows(Exception.class, () -> Folder.bind(service, WellKnownFolderName.Inbox));
            assertTrue(rootCause(e).contains("(404)Not Found"), rootCause(e));
        }
    }

    @Test
    void bearerTokenIsAcceptedOnlyWhenGiven() throws Exception {
        server.addItem("Inbox", "one");
        try (ExchangeService service = new ExchangeService()) {
            service.setUrl(new URI(server.getUrl()));
            service.getHttpHeaders().put("Authorization", "Bearer token-1");
            assertEquals(1, Folder.bind(service, WellKnownFolderName.Inbox).getTotalCount());
            service.getHttpHeaders().put("Authorization", "Bearer token-2");
            Exception e = assertThrows(Exception.class, () -> Folder.bind(service, WellKnownFolderName.Inbox));
            assertTrue(rootCause(e).contains("(401)Unauthorized"), rootCause(e));
        }
    }

    @Test
    void errorFolderSearchFindsNoneTwoOrOneAndBindsItById() throws Exception {
        server.folder("Twice");
        server.folder("Inbox/Twice");
        String onceId = server.folder("Inbox/Deeper/Once");
        server.addItem("Inbox/Deeper/Once", "failed mail");
        try (ExchangeService service = service(server.getUrl(), "secret")) {
            assertEquals(0, errorFolders(service, "Nowhere").size());
            assertEquals(2, errorFolders(service, "Twice").size());
            List<Folder> once = errorFolders(service, "once");
            assertEquals(1, once.size());
            assertEquals(onceId, once.get(0).getId().getUniqueId());
            assertEquals(1, Folder.bind(service, new FolderId(onceId)).getTotalCount());
            assertThrows(ServiceResponseException.class, () -> Folder.bind(service, new FolderId("F999")));
        }
    }

    @Test
    void moveChangesTheCountsOfBothFolders() throws Exception {
        server.addItem("Inbox", "stays");
        server.addItem("Inbox", "moves 1");
        server.addItem("Inbox", "moves 2");
        String errorsId = server.folder("Errors");
        try (ExchangeService service = service(server.getUrl(), "secret")) {
            Folder target = Folder.bind(service, new FolderId(errorsId));
            List<Item> moving = new ArrayList<>();
            for (Item i : service.findItems(WellKnownFolderName.Inbox, new ItemView(10)).getItems()) {
                if (i.getSubject().startsWith("moves")) moving.add(i);
            }
            for (Item em : moving) em.move(target.getId()); // MailUtilities.moveMails(target, items)
            assertEquals(1, Folder.bind(service, WellKnownFolderName.Inbox).getTotalCount());
            assertEquals(2, Folder.bind(service, new FolderId(errorsId)).getTotalCount());
        }
    }
}
