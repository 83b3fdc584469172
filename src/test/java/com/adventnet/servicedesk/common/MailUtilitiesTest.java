package com.adventnet.servicedesk.common;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.adventnet.authentication.SignIn;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.tools.prevalent.TestLicence;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.*;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.*;
import java.util.*;

import javax.mail.*;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/** MailUtilities' jobs; the mail servers are GreenMail's. */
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

    static Row add(String table, Object... values) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        ResourcesUtil.getInstance().add(dataObject);
        return row;
    }

    /** Only the mail tests use the mail server tables: each test lays the servers it needs. */
    static void clear(String table, String key) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(table, key), null, QueryConstants.NOT_EQUAL));
    }

    static void update(String table, String key, Object id, Object... values) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl(table);
        query.setCriteria(new Criteria(Column.getColumn(table, key), id, QueryConstants.EQUAL));
        for (int i = 0; i < values.length; i += 2) {
            query.setUpdateColumn((String) values[i], values[i + 1]);
        }
        ResourcesUtil.getInstance().update(query);
    }

    static void common(Object... values) throws Exception {
        update("CommonMailProperties", "ID", 1L, values);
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
        Store store = Session.getInstance(new Properties()).getStore("imap");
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
        update("MailPortDetails", "ACCOUNTID", 900L, "TLSENABLED", true);
        assertEquals("true", ((Session) MU.tryFolderConnection(true).get("session")).getProperty("mail.pop3.starttls.enable"));
    }

    @Test
    void incomingFailuresGiveTheirCodesAndMessages() throws Exception {
        user("fail", 0);
        common("MAILBOX", "INBOX", "ERROR_FOLDER_ENABLED", false);
        int imapPort = greenMail.getImap().getPort();
        incoming("imap", "localhost", imapPort, "fail", "wrong");
        assertEquals(-31, MU.testIncomingServer());
        HttpServletRequest request = mock(HttpServletRequest.class);
        assertEquals("failure", MU.checkIncomingConnectivity(request, "javamail").get("type"));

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
    }

    @Test
    void errorFolderIsLookedForByName() throws Exception {
        user("errf", 0);
        incoming("imap", "localhost", greenMail.getImap().getPort(), "errf", "secret");
        common("MAILBOX", "INBOX", "ERROR_FOLDER_ENABLED", true, "ERROR_FOLDER_NAME", "Rejects", "ERROR_FOLDER_IDENTIFIER", null);
        try {
            assertEquals(51, MU.tryFolderConnection(true).get("errorfolderresult"));
            assertTrue(MU.checkIncomingConnectivity(mock(HttpServletRequest.class), "javamail").getString("message").endsWith("\nError folder: No folder of the error folder's name is found."));

            Store store = imap("errf");
            store.getFolder("Rejects").create(Folder.HOLDS_MESSAGES);
            store.getFolder("INBOX").getFolder("rejects").create(Folder.HOLDS_MESSAGES);
            assertEquals(52, MU.tryFolderConnection(true).get("errorfolderresult"));

            store.getFolder("INBOX").getFolder("rejects").delete(false);
            store.getFolder("Rejects").appendMessages(new Message[] {GreenMailUtil.createTextEmail("errf@localhost", "a@localhost", "s", "b", ServerSetupTest.SMTP)});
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
        MU.moveMails(inbox, target, new Message[] {inbox.getMessage(1), inbox.getMessage(3)});
        assertEquals(1, inbox.getMessageCount());
        assertEquals(2, target.getMessageCount());
        store.close();
    }

    @Test
    void smtpAuthenticationAndAuthenticators() throws Exception {
        user("smtp", 0);
        MU.setSMTPAuthentication(true);
        MU.setSMTPAuthentication(false, 77L);
        assertTrue(MU.isSMTPAuthRequired(null));
        assertTrue(MU.isSMTPAuthRequired(0L));
        assertFalse(MU.isSMTPAuthRequired(77L));
        clear("OutgoingMailServer", "SERVERID");
        int smtpPort = greenMail.getSmtp().getPort();
        Row server = add("OutgoingMailServer", "HOSTNAME", "localhost", "PORTID", port("smtp", smtpPort), "AUTHTYPEID", 1L, "ISENABLED", true);
        Row password = add("PasswordInfo", "DOMAINPASSWORD", "secret");
        add("SMTPAuthLoginInfo", "SERVERID", server.get("SERVERID"), "LOGINNAME", "smtp", "PASSWORDID", password.get("PASSWORDID"));
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", "localhost");
        props.setProperty("mail.smtp.port", String.valueOf(smtpPort));
        Transport transport = Session.getInstance(props, MU.getSMTPAuthenticator(props, null)).getTransport("smtp");
        assertEquals("true", props.getProperty("mail.smtp.auth"));
        transport.connect();
        transport.close();
        update("PasswordInfo", "PASSWORDID", password.get("PASSWORDID"), "DOMAINPASSWORD", "wrong");
        assertThrows(AuthenticationFailedException.class, Session.getInstance(props, MU.getSMTPAuthenticator(props, null)).getTransport("smtp")::connect);

        MU.setSMTPAuthentication(false);
        assertNull(MU.getSMTPAuthenticator(props, null));
        assertEquals("false", props.getProperty("mail.smtp.auth"));

        clear("OutgoingMailServer", "SERVERID");
        Row credential = add("OAuthCredential", "ACCESSTOKEN", "token-smtp");
        Row oauth = add("OutgoingMailServer", "HOSTNAME", "localhost", "AUTHTYPEID", 2L, "OAUTHCREDENTIALID", credential.get("CREDENTIALID"), "ISENABLED", true);
        add("SMTPAuthLoginInfo", "SERVERID", oauth.get("SERVERID"), "LOGINNAME", "smtp@localhost");
        Properties oauthProps = new Properties();
        Session session = Session.getInstance(oauthProps, MU.getSMTPAuthenticator(oauthProps, null));
        assertEquals("XOAUTH2", oauthProps.getProperty("mail.smtp.auth.mechanisms"));
        assertEquals("token-smtp", session.requestPasswordAuthentication(null, 0, "smtp", null, null).getPassword());
    }

    static EMailDefForm form(String protocol, String errorFolderName, String threshold) {
        EMailDefForm form = new EMailDefForm();
        form.setFetchInterval("7");
        form.setErrorFolderOption("true");
        form.setIncomingMailOption("javamail");
        form.setIncAuthType("basic");
        form.setIncomingEmailType(protocol);
        form.setErrorFolderName(errorFolderName);
        form.setErrorFolderThreshold(threshold);
        return form;
    }

    @Test
    void commonMailPropertiesAreSavedWithTheirRules() throws Exception {
        try {
            MU.setCommonMailProperties(form("imap", "Held", "500"));
            assertEquals(7L, MU.getCommonMailProperties().get("fetchinterval"));
            assertEquals(true, MU.getCommonMailProperty("ERRORFOLDERENABLED"));
            assertEquals("Held", MU.getCommonMailProperty("ERRORFOLDERNAME"));
            assertEquals(100L, MU.getCommonMailProperty("ERRORMAILSTHRESHOLD"));
            assertNull(MU.getCommonMailProperty(" "));
            MU.setCommonMailProperties(form("imap", "Held", "-3"));
            assertEquals(1L, MU.getCommonMailProperty("ERRORMAILSTHRESHOLD"));
            MU.setCommonMailProperties(form("pop3", "Held", "5"));
            assertEquals(false, MU.getCommonMailProperty("ERRORFOLDERENABLED"));
            MU.setCommonMailProperties(form("imap", " ", "5"));
            assertEquals(false, MU.getCommonMailProperty("ERRORFOLDERENABLED"));
        } finally {
            common("MAILFETCHINTERVAL", 5L, "ERROR_FOLDER_ENABLED", false);
        }
    }

    @Test
    void serverLookupsSeeEachWrite() throws Exception {
        clear("IncomingMailServer", "SERVERID");
        clear("OutgoingMailServer", "SERVERID");
        clear("ProxySettings", "PROXYID");
        clear("IncomingEWSServer", "ID");
        clear("OutgoingEWSServer", "ID");
        add("IncomingMailServer", "HOSTNAME", "localhost", "PORTID", 3L, "AUTHTYPEID", 1L, "ISENABLED", true);
        assertEquals("javamail", MU.getSelectedIncomingServer());
        Row ews = add("IncomingEWSServer", "SERVERURL", "https://localhost/EWS/Exchange.asmx", "AUTHTYPEID", 2L, "ISENABLED", true);
        assertEquals("ews", MU.getSelectedIncomingServer());
        assertEquals(ews.get("ID"), MailUtilities.getMailServerRow(true, "ews", MailAuthType.OAUTH, null).get("ID"));

        Row proxy = add("ProxySettings", "HOST", "localhost", "PORT", 3128);
        Row out = add("OutgoingMailServer", "HOSTNAME", "localhost", "PROXYID", proxy.get("PROXYID"), "AUTHTYPEID", 1L, "ISENABLED", true);
        add("OutgoingMailAliases", "SERVERID", out.get("SERVERID"), "SENDERNAME", "Desk", "FROMEMAILID", "desk@localhost");
        assertEquals("javamail", MU.getSelectedOutgoingServer());
        assertEquals("{\"name\":\"Desk\",\"email\":\"desk@localhost\"}", MU.getOutgoingEmailAddress().get("outgoing_address").toString());
        MU.updateSenderNameInOutgoingMailServer(out.getLong("SERVERID"), "Help Desk", false);
        assertEquals("Help Desk", MU.getOutgoingEmailAddress().getJSONObject("outgoing_address").get("name"));
        Row outEws = add("OutgoingEWSServer", "SERVERURL", "https://localhost/EWS", "FROMEMAILID", "ews@localhost", "AUTHTYPEID", 1L, "ISENABLED", true);
        assertEquals("ews", MU.getSelectedOutgoingServer());
        MU.updateSenderNameInOutgoingMailServer(outEws.getLong("ID"), "EWS Desk", true);
        assertEquals("EWS Desk", MU.getOutgoingEmailAddress().getJSONObject("outgoing_address").get("name"));

        JSONObject ports = MU.getMailPortDetailsJson(null);
        assertEquals(143L, ports.getJSONObject("basic").getJSONObject("imap").get("port"));
        assertEquals(true, ports.getJSONObject("oauth").getJSONObject("smtp").get("tls"));

        assertFalse(MailUtilities.isProxyEnabled(true, "javamail", MailAuthType.BASIC));
        assertNull(MailUtilities.getProxy(true, "javamail", MailAuthType.BASIC));
        assertTrue(MailUtilities.isProxyEnabled(false, "javamail", MailAuthType.BASIC));
        InetSocketAddress address = (InetSocketAddress) MailUtilities.getProxy(false, "javamail", MailAuthType.BASIC).address();
        assertEquals("localhost:3128", address.getHostString() + ":" + address.getPort());
    }

    @Test
    void mspAccountsHaveTheirOwnOutgoingServers() throws Exception {
        System.setProperty("product.edition", "MSP");
        try {
            clear("OutgoingMailServer", "SERVERID");
            clear("OutgoingEWSServer", "ID");
            for (long account : new long[] {501, 502}) {
                Row server = add("OutgoingMailServer", "HOSTNAME", "smtp" + account + ".localhost", "AUTHTYPEID", 1L, "ISENABLED", true);
                add("OutgoingMailAccountMapping", "SERVERID", server.get("SERVERID"), "ACCOUNTID", account);
                add("SMTPAuthLoginInfo", "SERVERID", server.get("SERVERID"), "LOGINNAME", "login" + account);
                Row ews = add("OutgoingEWSServer", "SERVERURL", "https://localhost/" + account, "AUTHTYPEID", 1L, "ISENABLED", account == 502);
                add("OutgoingEWSAccountMapping", "EWS_SERVER_ID", ews.get("ID"), "ACCOUNTID", account);
            }
            assertEquals("smtp502.localhost", MailUtilities.getMailServerRow(false, "javamail", MailAuthType.BASIC, 502L).get("HOSTNAME"));
            assertEquals("https://localhost/502", MailUtilities.getMailServerRow(false, "ews", MailAuthType.BASIC, 502L).get("SERVERURL"));
            assertEquals("javamail", MU.getSelectedOutgoingServer(501L));
            assertEquals("ews", MU.getSelectedOutgoingServer(502L));
            MU.setSMTPAuthentication(true, 502L);
            assertTrue(MU.isSMTPAuthRequired(502L));
            Properties props = new Properties();
            assertEquals("login502", Session.getInstance(props, MU.getSMTPAuthenticator(props, 502L)).requestPasswordAuthentication(null, 0, "smtp", null, null).getUserName());
        } finally {
            System.clearProperty("product.edition");
        }
    }

    @Test
    void notificationMailsAreKnownByMessageId() throws Exception {
        MU.getMessageIdCache();
        MU.addToMessageIdCache("<sent-1@localhost>", 5000L);
        add("Notification", "MESSAGEID", "<old-1@localhost>", "NOTIFICATIONDATE", 10L);
        assertTrue(MU.isNotificationMail("<sent-1@localhost>", 1L));
        Long least = MU.fetchLeastTimeFromCache();
        assertTrue(least > 1 && least <= 5000L);
        assertFalse(MU.isNotificationMail("<old-1@localhost>", least + 1));
        assertTrue(MU.isNotificationMail("<OLD-1@localhost>", least - 1));
        assertFalse(MU.isNotificationMail("<other@localhost>", least - 1));
    }

    static List<String> logsSince(long time) throws Exception {
        List<String> logs = new ArrayList<>();
        Iterator rows = DataAccessUtil.getInstance().get("SystemLog", (Criteria) null).getRows("SystemLog");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (row.getLong("LOGTIME") >= time) {
                logs.add(row.getString("DESCRIPTION") + (row.get("REMARKS") == null ? "" : " / " + row.get("REMARKS")));
            }
        }
        return logs;
    }

    @Test
    void mailFetchingScheduleOfTheHelpdesk() throws Exception {
        long helpdesk = System.nanoTime();
        MDHThreadLocal.setHelpdesk(helpdesk);
        long start = System.currentTimeMillis();
        MU.addMailFetchingSchedule(false);
        DataObject schedule = MU.getMailFetchingScheduleDO();
        Object first = schedule.getRow("Schedule").get("SCHEDULE_ID");
        assertEquals(5L, schedule.getRow("Periodic").get("TIME_PERIOD"));
        assertFalse(schedule.containsTable("Task_Input"));
        assertFalse(MU.isMailFetchingScheduleRunning());
        Criteria entry = new Criteria(Column.getColumn("MailFetchingSchedule", "SCHEDULEID"), first, QueryConstants.EQUAL);
        assertTrue(DataAccessUtil.getInstance().get("MailFetchingSchedule", entry).containsTable("MailFetchingSchedule"));

        MU.addMailFetchingSchedule(true);
        schedule = MU.getMailFetchingScheduleDO();
        assertNotEquals(first, schedule.getRow("Schedule").get("SCHEDULE_ID"));
        assertTrue(DataAccessUtil.getInstance().get("MailFetchingSchedule", entry).isEmpty());
        assertEquals("MailFetching", schedule.getRow("Scheduled_Task").get("POOL_NAME"));
        assertTrue(MU.isMailFetchingScheduleRunning());
        MU.stopMailFetchingSchedule("by the test");
        assertFalse(MU.isMailFetchingScheduleRunning());
        common("MAILFETCHINTERVAL", 9L);
        try {
            MU.updateAndStartMailFetchingSchedule(MU.getMailFetchingScheduleDO());
        } finally {
            common("MAILFETCHINTERVAL", 5L);
        }
        assertEquals(9L, MU.getMailFetchingScheduleDO().getRow("Periodic").get("TIME_PERIOD"));
        assertTrue(MU.isMailFetchingScheduleRunning());
        assertThrows(Exception.class, () -> MU.updateAndStartMailFetchingSchedule(ResourcesUtil.getInstance().constructDataObject()));
        assertEquals(List.of("administrator has added a new mail fetching schedule.", "administrator has added a new mail fetching schedule.",
                "administrator has started mail fetching schedule", "administrator has stopped the mail fetching schedule / by the test",
                "administrator has updated the mail fetching interval. administrator has started the mail fetching schedule"), logsSince(start));

        assertTrue(MailUtilities.putScheduleStartEntry(helpdesk, "fetcher-1"));
        assertFalse(MailUtilities.putScheduleStartEntry(helpdesk, "fetcher-2"));
        assertTrue(MailUtilities.isScheduleRunning(helpdesk));
        MailUtilities.removeScheduleStartEntry(helpdesk);
        assertFalse(MailUtilities.isScheduleRunning(helpdesk));
        assertFalse(MailUtilities.putScheduleStartEntry(null, "fetcher-3"));
    }

    static JSONObject alert(HttpServletRequest request) {
        ArgumentCaptor<Object> alert = ArgumentCaptor.forClass(Object.class);
        verify(request, atLeastOnce()).setAttribute(eq("AlertMessage"), alert.capture());
        return (JSONObject) alert.getValue();
    }

    @Test
    void alertsAndOauthForms() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        MailUtilities.setSuccessAlert(request, "Saved <b>\n'ok'");
        assertEquals("Saved \\x3Cb\\x3E\\x3Cbr\\x3E\\x27ok\\x27", alert(request).get("message"));
        MailUtilities.setInfoAlert(request, "i");
        assertEquals("info", alert(request).get("type"));
        MailUtilities.setWarningAlert(request, "w");
        assertEquals("warning", alert(request).get("type"));
        MailUtilities.setFailureAlert(request, "Not saved");
        assertEquals("Not saved", alert(request).get("message"));

        add("MAILCONFIG", "ID", 77001L, "CATEGORY", "Alert", "PARAMETER", "p");
        int code = assertThrows(DataAccessException.class, () -> add("MAILCONFIG", "ID", 77001L, "CATEGORY", "Alert", "PARAMETER", "p")).getErrorCode();
        Properties messages = new Properties();
        messages.setProperty("DUPLICATE_KEY_1", "That one is there already.");
        MU.setFailureAlert(request, code, messages, "Not saved");
        assertEquals("That one is there already.", alert(request).get("message"));
        MU.setFailureAlert(request, code, new Properties(), "Not saved");
        assertEquals("Not saved \\x3A Unique index or primary key violation\\x3Cbr\\x3E\\x3Cbr\\x3EIf the problem persists, contact your administrator with the server log.",
                alert(request).get("message"));

        assertEquals(List.of("ConnectUrl", "Username", "Email", "ProxyEnabled", "ClientId", "ClientSecret", "AuthUrl", "TokenUrl", "Scope"),
                MailUtilities.getOauthPropNames("incEwsOauth"));
        when(request.getParameter("outJavaOauthAltHost")).thenReturn("localhost");
        when(request.getParameter("changeClientSecret")).thenReturn("TRUE");
        Properties oauth = MailUtilities.extractOauthPropsFromRequest(request, "outJavaOauth");
        assertEquals("{changeClientSecret=true, outJavaOauthAltHost=localhost}", new TreeMap<>(oauth).toString());
    }

    @Test
    void sendingErrorsAndErrorCodes() throws Exception {
        OutgoingMail mail = new OutgoingMail();
        mail.toAddress = "to@localhost";
        mail.title = "Request 7";
        mail.systemNotification = true;
        long start = System.currentTimeMillis();
        ConnectException refused = new ConnectException("refused");
        MU.logSendingError(mail, new ServiceDeskException("Sending failed", new MessagingException("Relay denied", refused)));
        String log = logsSince(start).get(0);
        assertTrue(log.startsWith("An error occurred while sending mail. Mail Details : \n\nTo address : to@localhost\nCc address : null\nSubject : Request 7\nSystemNotification : true / "
                + "Sending failed\n\nException trace : \n\njavax.mail.MessagingException: Relay denied"), log);
        assertTrue(log.contains("Caused by: java.net.ConnectException: refused"));
        assertEquals("", MU.getRootCauseAsString(new MailException("No recipients")));
        assertSame(refused, MailUtilities.getRootException(new Exception(new MessagingException("x", refused))));

        assertEquals(-36, MU.getErrorIdForProxyException(new Exception("x", new Exception("407 Proxy Authentication Required")), "javamail"));
        assertEquals(-37, MU.getErrorIdForProxyException(new MessagingException("Using web proxy localhost"), "javamail"));
        assertEquals(-35, MU.getErrorIdForProxyException(new MessagingException("x", refused), "javamail"));
        assertEquals(306, MU.getErrorIdForProxyException(new Exception(new Exception("(407)Proxy Authentication Required")), "ews"));
        assertEquals(307, MU.getErrorIdForProxyException(new Exception(refused), "ews"));
        assertEquals(301, MU.getErrorIdForProxyException(new Exception("(401)Unauthorized"), "ews"));
        assertEquals(302, MU.getEWSErrorIdForException(new Exception(new Exception("(404)Not Found"))));
        assertEquals(304, MU.getEWSErrorIdForException(new Exception(new NoRouteToHostException())));
        assertEquals(305, MU.getEWSErrorIdForException(new Exception("The request failed. null", new NullPointerException())));
        assertEquals(400, MU.getEWSErrorIdForException(new Exception(new UnknownError())));
        assertEquals("ab", MU.sanitizeContent("a\u0003b"));

        clear("IncomingMailServer", "SERVERID");
        clear("IncomingEWSServer", "ID");
        add("IncomingEWSServer", "SERVERURL", "https://nohost.invalid/EWS/Exchange.asmx", "USERNAME", "desk\\help", "USERPWD", "p", "AUTHTYPEID", 1L, "ISENABLED", true);
        assertEquals(303, MU.testIncomingEWSServer());
        assertEquals("The settings are saved, but the mail server host cannot be reached.", MU.checkIncomingConnectivity(mock(HttpServletRequest.class), "ews").get("message"));
        assertNull(MU.getPendingMailCount());
        assertEquals("The incoming mail server host is not found.", MU.getMailErrorMessage(303));
    }

    @Test
    void licenceHeaderMailConfigAndSystemErrorNotification() throws Exception {
        assertEquals("free", MU.getInstanceIdHeaderValue());
        TestLicence.setUserType("T");
        try {
            assertEquals("trial", MU.getInstanceIdHeaderValue());
        } finally {
            TestLicence.setUserType("F");
        }
        add("MAILCONFIG", "CATEGORY", "MailTest", "PARAMETER", "MaxSize", "PARAMVALUE", "10");
        assertEquals("10", MU.getMailConfigValue("mailtest", "MAXSIZE"));
        assertEquals("MaxSize", MU.getMailConfigRow("MailTest", null).get("PARAMETER"));
        assertNull(MU.getMailConfigValue("MailTest", "none"));
        assertFalse(MU.isSystemErrorNotificationConfigured());
        Row on = add("GlobalConfig", "CATEGORY", "SystemErrorNotification", "PARAMETER", "EmailSystemError", "PARAMVALUE", "on");
        try {
            assertTrue(MU.isSystemErrorNotificationConfigured());
        } finally {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"), on.get("GLOBALCONFIGID"), QueryConstants.EQUAL));
        }
    }
}
