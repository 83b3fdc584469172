package com.adventnet.servicedesk.common;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.adventnet.authentication.SignIn;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.ServerSocket;
import java.util.HashMap;

import javax.mail.Folder;
import javax.mail.Store;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The incoming-mail jobs against GreenMail's IMAP and POP3 servers, and the helpers of the mail tests. */
class MailUtilitiesTest {

    static GreenMail greenMail;
    static final MailUtilities MU = MailUtilities.getInstance();

    @BeforeAll
    static void start() {
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        greenMail.start();
    }

    @AfterAll
    static void stop() {
        greenMail.stop();
    }

    @BeforeEach
    void signIn() throws Exception {
        SignIn.signIn("administrator");
    }

    @AfterEach
    void signOut() {
        SignIn.signOut();
        MDHThreadLocal.clear();
    }

    static Row add(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        ResourcesUtil.getInstance().add(dataObject);
        return row;
    }

    /** Only the mail tests use the mail server tables: each test lays the servers it needs. */
    static void clear(String table, String key) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(table, key), null, 1));
    }

    static void common(Object... columnsAndValues) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("CommonMailProperties");
        query.setCriteria(new Criteria(Column.getColumn("CommonMailProperties", "ID"), 1L, 0));
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            query.setUpdateColumn((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        ResourcesUtil.getInstance().update(query);
    }

    static Object port(String protocol, int port) throws Exception {
        return add("MailPortDetails", "EMAILTYPE", protocol, "PORT", (long) port, "TLSENABLED", false, "AUTHTYPEID", 1L, "ACCOUNTID", 900L).get("PORTID");
    }

    /** The one enabled incoming mail server: basic sign-in, the login as user name. */
    static void incoming(String protocol, String host, int port, String login, String password) throws Exception {
        clear("IncomingMailServer", "SERVERID");
        clear("IncomingEWSServer", "ID");
        add("IncomingMailServer", "HOSTNAME", host, "USERNAME", login, "USERPWD", password, "PORTID", port(protocol, port), "AUTHTYPEID", 1L, "ISENABLED", true);
    }

    static void user(String login, int mails) throws Exception {
        greenMail.setUser(login + "@localhost", login, "secret");
        for (int i = 0; i < mails; i++) {
            greenMail.getUserManager().getUser(login).deliver(GreenMailUtil.createTextEmail(login + "@localhost", "a@localhost", "s" + i, "b", ServerSetupTest.SMTP));
        }
    }

    static Store imap(String login) throws Exception {
        Store store = javax.mail.Session.getInstance(new java.util.Properties()).getStore("imap");
        store.connect("localhost", greenMail.getImap().getPort(), login, "secret");
        return store;
    }

    @Test
    void incomingConnectivityOverImapAndPop3() throws Exception {
        user("conn", 2);
        common("MAILBOX", "INBOX", "ERROR_FOLDER_ENABLED", false);
        incoming("imap", "localhost", greenMail.getImap().getPort(), "conn", "secret");
        HttpServletRequest request = mock(HttpServletRequest.class);
        JSONObject result = MU.checkIncomingConnectivity(request, "javamail");
        assertEquals("success", result.get("type"));
        assertEquals("The settings are saved and the mail server answers.", result.get("message"));
        verify(request).setAttribute("pendingMailCount", "2");
        assertEquals(1, MU.testIncomingServer());
        assertEquals(2L, MU.getPendingMailCount());
        HashMap open = MU.getConnectionMap(false);
        assertTrue(((Folder) open.get("folderObj")).isOpen());
        MU.closeResources(open);
        assertFalse(((Store) open.get("storeObj")).isConnected());

        incoming("pop3", "localhost", greenMail.getPop3().getPort(), "conn", "secret");
        HashMap pop = MU.tryFolderConnection(true);
        assertEquals(1, pop.get("connresult"));
        assertEquals(2L, pop.get("pendingCount"));
        assertEquals(false, pop.get("isIMAP"));
    }

    @Test
    void incomingFailuresGiveTheirCodesAndMessages() throws Exception {
        user("fail", 0);
        common("MAILBOX", "INBOX", "ERROR_FOLDER_ENABLED", false);
        int imapPort = greenMail.getImap().getPort();
        incoming("imap", "localhost", imapPort, "fail", "wrong");
        assertEquals(-31, MU.testIncomingServer());
        HttpServletRequest request = mock(HttpServletRequest.class);
        JSONObject result = MU.checkIncomingConnectivity(request, "javamail");
        assertEquals("failure", result.get("type"));
        assertTrue(result.getString("message").contains("did not accept the user name and password"));
        verify(request).setAttribute("pendingMailCount", "-");

        incoming("imap", "nohost.invalid", imapPort, "fail", "secret");
        assertEquals(-32, MU.testIncomingServer());
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        incoming("pop3", "localhost", closed, "fail", "secret");
        assertEquals(-35, MU.testIncomingServer());
        assertEquals("The incoming mail server refused the connection.", MU.getMailErrorMessage(-35));

        incoming("imap", "localhost", imapPort, "fail", "secret");
        common("MAILBOX", "NoSuchFolder");
        try {
            assertEquals(-40, MU.testIncomingServer());
            assertEquals("The mail folder cannot be opened.", MU.getMailErrorMessage(-40));
        } finally {
            common("MAILBOX", "INBOX");
        }
        clear("IncomingMailServer", "SERVERID");
        assertEquals(-10, MU.testIncomingServer());
        assertEquals("The incoming mail server check failed.", MU.getMailErrorMessage(12345));
    }

    @Test
    void errorFolderIsLookedForByName() throws Exception {
        user("errf", 0);
        incoming("imap", "localhost", greenMail.getImap().getPort(), "errf", "secret");
        common("MAILBOX", "INBOX", "ERROR_FOLDER_ENABLED", true, "ERROR_FOLDER_NAME", "Rejects", "ERROR_FOLDER_IDENTIFIER", null);
        try {
            assertEquals(51, MU.tryFolderConnection(true).get("errorfolderresult"));
            JSONObject none = MU.checkIncomingConnectivity(mock(HttpServletRequest.class), "javamail");
            assertEquals("failure", none.get("type"));
            assertTrue(none.getString("message").endsWith("Error folder: No folder of the error folder's name is found."));

            Store store = imap("errf");
            store.getFolder("Rejects").create(Folder.HOLDS_MESSAGES);
            store.getFolder("INBOX").getFolder("rejects").create(Folder.HOLDS_MESSAGES);
            assertEquals(52, MU.tryFolderConnection(true).get("errorfolderresult"));

            store.getFolder("INBOX").getFolder("rejects").delete(false);
            store.getFolder("Rejects").appendMessages(new javax.mail.Message[] {GreenMailUtil.createTextEmail("errf@localhost", "a@localhost", "s", "b", ServerSetupTest.SMTP)});
            store.close();
            HashMap found = MU.tryFolderConnection(true);
            assertEquals(1, found.get("errorfolderresult"));
            assertEquals(1L, found.get("errorMailsCount"));
            assertEquals("Rejects", MU.getCommonMailProperty("ERRORFOLDERIDENTIFIER"));
            assertEquals("success", MU.checkIncomingConnectivity(mock(HttpServletRequest.class), "javamail").get("type"));
        } finally {
            common("ERROR_FOLDER_ENABLED", false);
        }
    }

    @Test
    void moveMailsBetweenImapFolders() throws Exception {
        user("move", 3);
        Store store = imap("move");
        Folder target = store.getFolder("Done");
        target.create(Folder.HOLDS_MESSAGES);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        MU.moveMails(inbox, target, new javax.mail.Message[] {inbox.getMessage(1), inbox.getMessage(3)});
        assertEquals(1, inbox.getMessageCount());
        assertEquals("s1", inbox.getMessage(1).getSubject());
        assertEquals(2, target.getMessageCount());
        store.close();
    }
}
