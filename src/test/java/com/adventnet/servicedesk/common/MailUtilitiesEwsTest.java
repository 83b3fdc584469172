/*
 * Tests MailUtilities' Exchange Web Services paths against a local EwsServer that each test starts
 * with the user help/secret, the token token-1 and two Inbox items. Each test lays its incoming
 * server rows through MailUtilitiesTest's static helpers, then checks result codes, user messages,
 * the error-folder search, moving items and OAuth sign-in. The after-each step puts the error
 * folder settings back, stops the server and signs out, so no test leaves settings for the next
 * one.
 */
package com.adventnet.servicedesk.common;

import static com.adventnet.servicedesk.common.MailUtilitiesTest.add;
import static com.adventnet.servicedesk.common.MailUtilitiesTest.clear;
import static com.adventnet.servicedesk.common.MailUtilitiesTest.common;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.adventnet.authentication.SignIn;
import com.adventnet.persistence.Row;

import ews.EwsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.ItemView;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MailUtilities' EWS jobs against the stand-in Exchange Web Services server. */
class MailUtilitiesEwsTest {

    static final MailUtilities MU = MailUtilities.getInstance();
    EwsServer server;

    @BeforeEach
    void start() throws Exception {
        SignIn.signIn("administrator");
        server = new EwsServer(0).addUser("help", "secret").addToken("token-1").start();
        server.addItem("Inbox", "first");
        server.addItem("Inbox", "second");
    }

    @AfterEach
    void stop() throws Exception {
        // Tests that enable the error folder would otherwise leave it enabled, and with a stored
        // identifier, for the next test.
        common("ERROR_FOLDER_ENABLED", false, "ERROR_FOLDER_IDENTIFIER", null);
        server.stop();
        SignIn.signOut();
    }

    /** The one enabled incoming server: EWS at the URL, basic sign-in. */
    static void incomingEws(String url, String user, String password) throws Exception {
        // Both incoming tables are cleared so the EWS row added below is the only enabled incoming
        // server; AUTHTYPEID 1 is MailAuthType.BASIC.
        clear("IncomingMailServer", "SERVERID");
        clear("IncomingEWSServer", "ID");
        add("IncomingEWSServer", "SERVERURL", url, "USERNAME", user, "USERPWD", password, "AUTHTYPEID", 1L, "ISENABLED", true);
    }

    /** The connections to the stand-in that are still open, from the kernel's TCP tables. */
    long openConnections() throws Exception {
        long open = 0;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            // Each line of these tables has the remote address as hex IP:PORT in its third column
            // and the state in its fourth, where 01 is an established connection; the header line
            // never matches.
            for (String line : Files.readAllLines(Path.of(table))) {
                String[] columns = line.trim().split("\\s+");
                // The port is written as four uppercase hex digits, so port 8080 matches an
                // address ending in ":1F90".
                if (columns[2].endsWith(String.format(":%04X", server.getPort())) && columns[3].equals("01")) {
                    open++;
                }
            }
        }
        return open;
    }

    static JSONObject check() throws Exception {
        // The request is a mock because only its attributes are written; the returned JSON holds
        // the type and the message.
        return MU.checkIncomingConnectivity(mock(HttpServletRequest.class), "ews");
    }

    @Test
    void connectsWithTheInboxCountAndGivesTheCodesOfFailures() throws Exception {
        incomingEws(server.getUrl(), "help", "secret");
        // 1 is success, and the pending count of 2 is the two Inbox items added at start.
        assertEquals(1, MU.testIncomingEWSServer());
        assertEquals(2L, MU.getPendingMailCount());
        assertEquals("success", check().get("type"));
        assertEquals(1, MU.getConnectionMap(true).get("connresult"));
        // No connection to the server is left open once the checks return.
        assertEquals(0, openConnections());

        incomingEws(server.getUrl(), "help", "wrong");
        // A wrong password gives 301.
        assertEquals(301, MU.testIncomingEWSServer());
        assertEquals("The settings are saved, but the mail server did not accept the user name and password.", check().get("message"));

        // Changing the service path makes the URL wrong, which gives 302.
        incomingEws(server.getUrl().replace(EwsServer.PATH, "/EWS/Other.asmx"), "help", "secret");
        assertEquals(302, MU.testIncomingEWSServer());
        assertEquals("The settings are saved, but the Exchange server URL is wrong.", check().get("message"));
        assertEquals(0, openConnections());
    }

    @Test
    void theErrorFolderIsLookedForByName() throws Exception {
        incomingEws(server.getUrl(), "help", "secret");
        // With no stored identifier, the error folder is searched for by its name.
        common("ERROR_FOLDER_ENABLED", true, "ERROR_FOLDER_NAME", "Rejects", "ERROR_FOLDER_IDENTIFIER", null);
        // 51 means no folder of that name exists.
        assertEquals(51, MU.tryIncomingEWSServer().get("errorfolderresult"));
        assertEquals("failure", check().get("type"));

        server.folder("Rejects");
        // Two folders that differ only in case and parent give 52, more than one match.
        server.folder("Inbox/rejects");
        assertEquals(52, MU.tryIncomingEWSServer().get("errorfolderresult"));

        server.stop();
        // A fresh server has just one matching folder, nested under Inbox, holding one item.
        server = new EwsServer(0).addUser("help", "secret").start();
        String only = server.folder("Inbox/rejects");
        server.addItem("Inbox/rejects", "rejected");
        incomingEws(server.getUrl(), "help", "secret");
        HashMap found = MU.tryIncomingEWSServer();
        assertEquals(1, found.get("errorfolderresult"));
        assertEquals(1L, found.get("errorMailsCount"));
        // A found folder's identifier is saved, here the id the server gave when it was created.
        assertEquals(only, MU.getCommonMailProperty("ERRORFOLDERIDENTIFIER"));
        assertEquals("success", check().get("type"));
    }

    @Test
    void movesMailsBetweenFolders() throws Exception {
        incomingEws(server.getUrl(), "help", "secret");
        String rejects = server.folder("Inbox/Rejects");
        // false keeps the connection open, so its service and Inbox folder can be used below.
        HashMap connection = MU.getConnectionMap(false);
        ExchangeService service = (ExchangeService) connection.get("service");
        Folder inbox = (Folder) connection.get("folderObj");
        Item[] mails = service.findItems(inbox.getId(), new ItemView(10)).getItems().toArray(new Item[0]);

        MU.moveMails(Folder.bind(service, new FolderId(rejects)), mails);
        assertEquals(0, Folder.bind(service, inbox.getId()).getTotalCount());
        assertEquals(2, Folder.bind(service, new FolderId(rejects)).getTotalCount());
    }

    @Test
    void anOauthServerSignsInWithItsStoredToken() throws Exception {
        clear("IncomingMailServer", "SERVERID");
        clear("IncomingEWSServer", "ID");
        Row token = add("OAuthCredential", "ACCESSTOKEN", "token-1");
        // AUTHTYPEID 2 is OAuth; the server row points at the credential row that holds the token.
        add("IncomingEWSServer", "SERVERURL", server.getUrl(), "AUTHTYPEID", 2L, "OAUTHCREDENTIALID", token.get("CREDENTIALID"), "ISENABLED", true);
        assertEquals(1, MU.testIncomingEWSServer());

        // A token the server does not accept gives 301, the same code as a wrong password.
        MailUtilitiesTest.update("OAuthCredential", "CREDENTIALID", token.get("CREDENTIALID"), "ACCESSTOKEN", "expired");
        assertEquals(301, MU.testIncomingEWSServer());
    }
}
