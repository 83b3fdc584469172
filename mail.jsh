// MailUtilities' jobs against a GreenMail server started by hand: run with the README's "Mail" command.
// The mail server's host and ports: -R-Dmail.host=..., -R-Dmail.smtp=... (GreenMail's test ports by default).
import com.adventnet.authentication.SignIn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.*;
import javax.mail.*;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

String host = System.getProperty("mail.host", "localhost");
long smtp = Long.getLong("mail.smtp", 3025), imap = Long.getLong("mail.imap", 3143), pop3 = Long.getLong("mail.pop3", 3110);
Row add(String table, Object... values) throws Exception {
    Row row = new Row(table);
    for (int i = 0; i < values.length; i += 2) row.set((String) values[i], values[i + 1]);
    DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
    dataObject.addRow(row);
    ResourcesUtil.getInstance().add(dataObject);
    return row;
}
Object port(String protocol, long port) throws Exception {
    return add("MailPortDetails", "EMAILTYPE", protocol, "PORT", port, "TLSENABLED", false, "AUTHTYPEID", 1L, "ACCOUNTID", 900L).get("PORTID");
}
java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
SignIn.signIn("administrator");
MDHThreadLocal.setHelpdesk(1L);
MailUtilities mu = MailUtilities.getInstance();

// Outgoing: the desk's SMTP server, with authentication, sends a mail to itself.
Row out = add("OutgoingMailServer", "HOSTNAME", host, "PORTID", port("smtp", smtp), "AUTHTYPEID", 1L, "ISENABLED", true);
add("SMTPAuthLoginInfo", "SERVERID", out.get("SERVERID"), "LOGINNAME", "desk", "PASSWORDID", add("PasswordInfo", "DOMAINPASSWORD", "secret").get("PASSWORDID"));
mu.setSMTPAuthentication(true);
Properties props = new Properties();
props.setProperty("mail.smtp.host", host);
props.setProperty("mail.smtp.port", String.valueOf(smtp));
MimeMessage mail = new MimeMessage(Session.getInstance(props, mu.getSMTPAuthenticator(props, null)));
mail.setFrom("desk@localhost");
mail.setRecipients(Message.RecipientType.TO, "desk@localhost");
mail.setSubject("Printer jam");
mail.setText("The printer on floor 2 is jammed.");
Transport.send(mail);
System.out.println("sent with SMTP authentication: " + mu.isSMTPAuthRequired(null));

// Incoming: IMAP, then POP3, then a wrong password.
Map<String, Object> attributes = new HashMap<>();
HttpServletRequest request = (HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
    new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1]) : null);
Row in = add("IncomingMailServer", "HOSTNAME", host, "USERNAME", "desk", "USERPWD", "secret", "PORTID", port("imap", imap), "AUTHTYPEID", 1L, "ISENABLED", true);
System.out.println("IMAP: " + mu.checkIncomingConnectivity(request, "javamail") + ", pending mails " + attributes.get("pendingMailCount"));
ResourcesUtil.getInstance().delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("IncomingMailServer", "SERVERID"), in.get("SERVERID"), 0));
in = add("IncomingMailServer", "HOSTNAME", host, "USERNAME", "desk", "USERPWD", "secret", "PORTID", port("pop3", pop3), "AUTHTYPEID", 1L, "ISENABLED", true);
System.out.println("POP3: connection " + mu.testIncomingServer() + ", pending mails " + mu.getPendingMailCount());
in.set("USERPWD", "wrong");
DataObject update = ResourcesUtil.getInstance().constructDataObject();
update.updateRow(in);
ResourcesUtil.getInstance().update(update);
int code = mu.testIncomingServer();
System.out.println("wrong password: " + code + " " + mu.getMailErrorMessage(code));

// The mail-fetching schedule of helpdesk 1.
mu.addMailFetchingSchedule(true);
System.out.println("schedule " + mu.getMailFetchingScheduleName() + " running: " + mu.isMailFetchingScheduleRunning());
mu.stopMailFetchingSchedule("tried by hand");
System.out.println("after stop, running: " + mu.isMailFetchingScheduleRunning());
System.out.println("instance id header: " + mu.getInstanceIdHeaderValue());
/exit
