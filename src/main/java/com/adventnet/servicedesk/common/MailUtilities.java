package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.pop3.POP3SSLStore;
import com.sun.mail.pop3.POP3Store;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.servlet.http.HttpServletRequest;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.json.JSONObject;

public class MailUtilities
{
	private static  MailUtilities mailutilities = null;
	private static Logger logger = Logger.getLogger(MailUtilities.class.getName());
	private static ConcurrentHashMap<Long, String> runningMailFetchingSchedules = new ConcurrentHashMap<>();

	private MailUtilities()
	{
		
	}
	
	public static MailUtilities getInstance()
	{
		if(mailutilities == null)
		{
			mailutilities = new MailUtilities();
		}
		return mailutilities;
	}
	
	/**
	 * Checks the connectivity of the incoming mail server and builds the result alert.
	 * @param request
	 * @param mailOption javamail or ews
	 * @return JSONObject with the result type and message
	 * @throws Exception
	 */
	public JSONObject checkIncomingConnectivity(HttpServletRequest request, String mailOption) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		HashMap connMap;
		int conRes;
		String pendingMailCount;
		String message;
		if("javamail".equalsIgnoreCase(mailOption))
		{
			connMap =  tryFolderConnection(true);
			conRes = (Integer)connMap.get("connresult");
			if (conRes == 1)
			{
				pendingMailCount = String.valueOf(connMap.get("pendingCount"));
				request.setAttribute("tryConnection","Connection Successful.");
				message = bnd.getString("sdp.admin.email.saveandcheck.success");
			}
			else
			{
				if(conRes == -10)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.settings");
				}
				else if(conRes == -20)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
				}
				else if(conRes == -30)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
				}
				else if(conRes == -31)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.authentication");
				}
				else if(conRes == -32 || conRes == -35) 
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.hostunreachable");
				}
				else if(conRes == -33) 
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.popsmailbox");
				}
				else if(conRes == -36)
				{
					message = bnd.getString("email.proxy.failure.authentication");
				}
				else if(conRes == -37)
				{
					message = bnd.getString("email.proxy.failure.configuration");
				}
				else if(conRes == -40)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.cannotreadmailbox");
				}
				else
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.unknown")+"<br><br>"+ bnd.getString("sdp.error");
				}
				pendingMailCount = "-";
			}
		}
		else
		{
			connMap = tryIncomingEWSServer();
			closeResources(connMap);
			conRes = (Integer)connMap.get("connresult");
			if (conRes == 1)
			{
				pendingMailCount = String.valueOf(connMap.get("pendingCount"));
				message = bnd.getString("sdp.admin.email.saveandcheck.success");
				request.setAttribute("tryConnection","Connection Successful.");
			}
			else
			{
				if(conRes == 301)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.authentication");
				}
				else if(conRes == 302)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.url");
				}
				else if(conRes == 303)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.hostunreachable");
				}
				else if(conRes == 304)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.connectivity");
				}
				else if(conRes == 305)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.url");
				}
				else if(conRes == 306)
				{
					message = bnd.getString("email.proxy.failure.authentication");
				}
				else if(conRes == 307)
				{
					message = bnd.getString("email.proxy.failure.configuration");
				}
				else if(conRes == 400)
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
				}
				else
				{
					message = bnd.getString("sdp.admin.email.saveandcheck.failure.unknown")+"<br><br>"+ bnd.getString("sdp.error");
				}
				pendingMailCount = "-";
			}
		}
		Boolean errorFolderOption = (Boolean) getCommonMailProperty("ERRORFOLDERENABLED");
		request.setAttribute("pendingMailCount",pendingMailCount);
		boolean isSuccess = conRes == 1;
		JSONObject connectivityJson = new JSONObject();
		if(errorFolderOption) {
			Integer errRes = (Integer) connMap.get("errorfolderresult");
			if (errRes != null) {
				String errorMessage;
				if(errRes == 1 ) {
					String errorMailsCount = String.valueOf(connMap.get("errorMailsCount"));
					request.setAttribute("errorMailsCount",errorMailsCount);
					errorMessage = getErrorFolderExceptionMessage(errRes);
				} else {
					errorMessage = bnd.getString("mail.error.folder.connectivity", new String[]{getErrorFolderExceptionMessage(errRes)});
				}
				isSuccess = isSuccess && errRes == 1;
				message = message + "\n" + errorMessage;
			}
		}
		connectivityJson.put("type",isSuccess ? "success" :"failure");
		connectivityJson.put("message",message);
		return connectivityJson;
	}

	public String getErrorFolderExceptionMessage(Integer errorCode) {
		try {
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			String message;
			if(errorCode == null) {
				return bnd.getString("mail.error.folder.failure.54");
			}
			switch (errorCode)
			{
				case 1:
					return bnd.getString("mail.error.folder.success.1");

				case 50:
					return bnd.getString("mail.error.folder.failure.50");

				case 51:
					return bnd.getString("mail.error.folder.failure.51");

				case 52:
					return bnd.getString("mail.error.folder.failure.52");

				case 53:
					return bnd.getString("mail.error.folder.failure.53");

				case 54:
					return bnd.getString("mail.error.folder.failure.54");

				default:
					message = bnd.getString("mail.error.folder.failure.54");
			}

			return message;
		} catch (Exception ex) {
			ex.printStackTrace();
			return "Unknown error occurred. Please refer logs";
		}
	}

	public static boolean putScheduleStartEntry(Long helpdeskid, String threadName) {
		if(helpdeskid == null || threadName == null){
			return false;
		}
		return runningMailFetchingSchedules.putIfAbsent(helpdeskid, threadName) == null;
	}

	public static void removeScheduleStartEntry(Long helpdeskid) {
		try {
			runningMailFetchingSchedules.remove(helpdeskid);
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public static boolean isScheduleRunning(Long helpdeskId) {
		return runningMailFetchingSchedules.containsKey(helpdeskId);
	}

	/**
	 * to return mail folder connectivity status and mail count
	 * @return HashMap
	 */
	public HashMap tryFolderConnection(boolean closeResource)
	{
		Folder folder=null;
		Store mailStore=null;   // Either a POP3 or IMAP mail store.
		HashMap connMap = new HashMap();
	 	int conRes=0;
		boolean isIMAP = false;

		String host=null;
		String username=null;
		String password=null;
		String mailbox=null;
		String protocol=null;
		String tls="false";
		Long proxyId = null;
		int port = 0;

		HashMap<String,Object> commonMap;
		MailAuthType authType;

		try
		{
			connMap.put("mailserver","javamail");

			commonMap = getCommonMailProperties();
			Criteria isEnabledCriteria = new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
			Row incomingRow = getIncomingMailServerDetails().getDataObject("IncomingMailServer", isEnabledCriteria).getRow("IncomingMailServer");

			if(incomingRow == null) {
				throw new NullPointerException("Incoming Row is empty!");
			}

			Long authTypeId = incomingRow.getLong("AUTHTYPEID");

			authType = MailAuthType.fromId(authTypeId);
			host = incomingRow.getString("HOSTNAME");
			username = incomingRow.getString("USERNAME");
			mailbox = (String)DBUtilities.getInstance().getResultObject("CommonMailProperties", null, "MAILBOX");
			Long portid = incomingRow.getLong("PORTID");
			proxyId = incomingRow.getLong("PROXYID");
			logger.log(Level.INFO,"portid : "+portid);
			Criteria ct = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portid, QueryConstants.EQUAL);
			protocol = (String)DBUtilities.getInstance().getResultObject("MailPortDetails", ct, "EMAILTYPE");
			connMap.put("protocol", protocol);
			port = ((Long)DBUtilities.getInstance().getResultObject("MailPortDetails", ct, "PORT")).intValue();
			logger.log(Level.INFO,"protocol : "+protocol);
			tls = (DBUtilities.getInstance().getResultObject("MailPortDetails", ct, "TLSENABLED")).toString();
			logger.log(Level.INFO," tlsenabled : "+tls);


			if(authType.equals(MailAuthType.BASIC)) {
				password = incomingRow.getString("USERPWD");
			} else if(authType.equals(MailAuthType.OAUTH)) {
				password = OauthMailUtil.getInstance().getAccessTokenValue(incomingRow.getLong("OAUTHCREDENTIALID"), true, "javamail");
			}
			
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Error in getting mail fetching information.");
			ex.printStackTrace();
			conRes = -10;
			connMap.put("connresult",conRes);
			return connMap;
		}

		logger.log(Level.INFO, "host : " + host);
		logger.log(Level.FINE, "username : " + username);
		logger.log(Level.INFO, "mailbox : " + mailbox);
		logger.log(Level.INFO, "protocol : " + protocol);
		logger.log(Level.INFO, "port : " + port);

		Properties props = new Properties();

		String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";


		if (protocol.equalsIgnoreCase("pop3s")){
			//Set the SSLSocketFactory Class
			props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
		    //Do not fallback to default SocketFactory class in case of exception on SSL Socket Factory
		    props.setProperty("mail.pop3.socketFactory.fallback", "false");
		    //Define the port number for connection
		    props.setProperty("mail.pop3.socketFactory.port",String.valueOf(port));
		    //Define the port explicitly
		    props.setProperty("mail.pop3.port",String.valueOf(port));
		} else if(protocol.equalsIgnoreCase("imaps")){
			props.setProperty("mail.imap.socketFactory.class", SSL_FACTORY);
		    props.setProperty("mail.imap.socketFactory.fallback", "false");
		    props.setProperty("mail.imap.socketFactory.port",String.valueOf(port));
		    props.setProperty("mail.imap.port",String.valueOf(port));

			if(tls.equalsIgnoreCase("true")) {
				props.setProperty("mail.imap.starttls.enable", "true");
		    } else {
				props.setProperty("mail.imap.starttls.enable", "false");
		    }
			if(authType.equals(MailAuthType.OAUTH))
			{
				props.setProperty("mail.imaps.auth.mechanisms","XOAUTH2");
			}
		} else if(tls.equalsIgnoreCase("true")) {
			props.setProperty("mail." + protocol.toLowerCase() + ".starttls.enable", "true");
		}
		if(proxyId != null) {
			HashMap<String,String> proxyDetails = HttpClientUtil.fetchProxyDetails();
			if (proxyDetails != null) {
				String proxyHostProp = "mail." +protocol.toLowerCase()+".proxy.host";
				String proxyPortProp = "mail." +protocol.toLowerCase()+".proxy.port";
				String proxyUserProp = "mail." +protocol.toLowerCase()+".proxy.user";
				String proxyPassProp = "mail." +protocol.toLowerCase()+".proxy.password";
				String proxyHost = proxyDetails.get("proxyHost");
				String proxyPort = proxyDetails.get("proxyPort");
				String proxyUsername = proxyDetails.get("proxyUsername");
				String proxyPassword = proxyDetails.get("proxyPassword");

				if (!"".equals(proxyHost) && !"".equals(proxyPort)){
					props.setProperty(proxyHostProp, proxyHost);
					props.setProperty(proxyPortProp, proxyPort);
					if (!"".equals(proxyUsername)) {
						props.setProperty(proxyUserProp, proxyUsername);
						props.setProperty(proxyPassProp, proxyPassword);
					}
					logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be fetched from JAVAMAIL through the proxy server");
				}
			}
		}
		try {
			checkAndAddMailProperties(protocol,props);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while setting additional mail properties.  Hence not setting any additional mail properties.",e);
		}

	    Session session = Session.getInstance(props, null);
	    try {
	    	// To get the store ready.
	    	Boolean isDebuggerEnabled = (Boolean) commonMap.get("maildebug");
	    	session.setDebug(isDebuggerEnabled);
			URLName url = new URLName(protocol, host, port, "", username, password);
			if (protocol.equalsIgnoreCase("pop3s")){
				mailStore = new POP3SSLStore(session, url);
				isIMAP = false;
			}
			else if (protocol.equalsIgnoreCase("imaps")){
				mailStore = new IMAPSSLStore(session,url);
				isIMAP = true;
			}
			else if(protocol.equalsIgnoreCase("pop3")){
				mailStore = new POP3Store(session, url);
				isIMAP = false;
			}
			else if(protocol.equalsIgnoreCase("imap")){
				mailStore = new IMAPStore(session,url);
				isIMAP = true;
			}
			logger.log(Level.INFO,"Obtained mail store from session.");
		    //Connect to the Store.
			mailStore.connect(host, port, username, password);
			connMap.put("storeObj",mailStore);
	    }
    	catch(AuthenticationFailedException afe) {
    		logger.log(Level.INFO,"Check if the username and password are correct");
    		afe.printStackTrace();
			closeResources(folder, mailStore);
			conRes = -31;
			connMap.put("connresult",conRes);
			return connMap;
    	}
		catch(MessagingException mexcep)
		{
			closeResources(folder, mailStore);
			logger.log(Level.INFO,"Exception when connecting to store.");
			conRes = -30;
			mexcep.printStackTrace();

			if(mexcep.toString().contains("PKIX")) {
				conRes = -33;
				connMap.put("connresult",conRes);
				return connMap;
			}

			if(mexcep.getCause() instanceof UnknownHostException){
				conRes = -32;
			}
			if(mexcep.getCause() instanceof ConnectException) {
				conRes = -35;
				if(proxyId != null) {
					conRes = getErrorIdForProxyException(mexcep,"javamail");
				}
			}
			connMap.put("connresult",conRes);
			return connMap;
		}
		try
		{
			folder = mailStore.getFolder(mailbox);
			folder.open(Folder.READ_WRITE);
			Long pendingCount = Long.valueOf(folder.getMessageCount());
			conRes = 1;
			connMap.put("folderObj",folder);
			connMap.put("pendingCount",pendingCount);
		}
		catch(MessagingException folderExcep)
		{
			logger.log(Level.INFO,"Exception when trying to open folder and get pending mail count.");
			folderExcep.printStackTrace();
			conRes= -40;
		}
		checkErrorFolderConnectivity(mailStore,connMap);
		connMap.put("connresult",conRes);
		connMap.put("session",session);
		connMap.put("isIMAP",isIMAP);
		connMap.put("mailbox",mailbox);

		if(closeResource){
			closeResources(folder, mailStore);
		}
	    return connMap;
	}

	private void checkErrorFolderConnectivity(Object object, HashMap connMap) {
		if (object == null || connMap == null) {
			return;
		}
		HashMap<String, Object> commonMap;
		try {
			commonMap = getCommonMailProperties();
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.INFO, "Failed to get commonMailProperties and so failed to check error folder connectivity");
			connMap.put("errorfolderresult", 54);
			return;
		}
		if ((boolean) commonMap.get("ERRORFOLDERENABLED")) {
			if(object instanceof Store) {
				Store store = (Store) object;
				int errRes = 0;
				try {
					String folderName = (String)commonMap.get("ERRORFOLDERNAME");
					String folderId = (String) commonMap.get("ERRORFOLDERIDENTIFIER");
					if(MailUtilities.isNullOrEmptyString(folderName)) {
						errRes = 50;
					} else {
						if(MailUtilities.isNullOrEmptyString(folderId)) {
							List<Folder> errorFolders = new ArrayList<Folder>();
							for(Folder f: store.getDefaultFolder().list("*")) {
								if(folderName.equalsIgnoreCase(f.getName())) {
									errorFolders.add(f);
								}
							}
							if(errorFolders.isEmpty()) {
								errRes = 51;
							} else if(errorFolders.size() > 1) {
								errRes = 52;
							} else {
								folderId = errorFolders.get(0).getFullName();
								updateFolderIdentifier(folderId);
							}
						}

						if(errRes == 0) {
							try {
								Folder errorFolder = store.getFolder(folderId);
								Long errorMailsCount = Long.valueOf(errorFolder.getMessageCount());
								errRes = 1;
								connMap.put("errorFolderObj", errorFolder);
								connMap.put("errorMailsCount", errorMailsCount);
							} catch (MessagingException me) {
								logger.log(Level.INFO, "Exception when trying to open error folder and get error mail count. Folder ID : " + folderId);
								me.printStackTrace();
								errRes = 53;
							}
						}
					}
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception when trying to find the error folder in the store");
					ex.printStackTrace();
					errRes = 54;
				}

				connMap.put("errorfolderresult", errRes);
			} else if(object instanceof ExchangeService) {
				ExchangeService service=(ExchangeService)object;
				int errRes = 0;
				try {
					String folderName = (String)commonMap.get("ERRORFOLDERNAME");
					String folderId = (String) commonMap.get("ERRORFOLDERIDENTIFIER");
					if(MailUtilities.isNullOrEmptyString(folderName)) {
						errRes = 50;
					} else {
						if(MailUtilities.isNullOrEmptyString(folderId)) {
							List<microsoft.exchange.webservices.data.core.service.folder.Folder> errorFolders = new ArrayList<>();

							FolderView fv = new FolderView(10);
							PropertySet ps = new PropertySet(BasePropertySet.IdOnly);
							ps.add(FolderSchema.DisplayName);
							fv.setPropertySet(ps);
							fv.setTraversal(FolderTraversal.Deep);
							SearchFilter sf = new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName);
							FindFoldersResults ffr = service.findFolders(WellKnownFolderName.Root, sf, fv);
							for(microsoft.exchange.webservices.data.core.service.folder.Folder f: ffr.getFolders()) {
								if(folderName.equalsIgnoreCase(f.getDisplayName())) {
									errorFolders.add(f);
								}
							}
							if(errorFolders.isEmpty()) {
								errRes = 51;
							} else if(errorFolders.size() > 1) {
								errRes = 52;
							} else {
								folderId = errorFolders.get(0).getId().getUniqueId();
								updateFolderIdentifier(folderId);
							}
						}

						if(errRes == 0) {
							try {
								microsoft.exchange.webservices.data.core.service.folder.Folder errorFolder = microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, new FolderId(folderId));
								Long errorMailsCount = Long.valueOf(errorFolder.getTotalCount());
								errRes = 1;
								connMap.put("errorFolderObj", errorFolder);
								connMap.put("errorMailsCount", errorMailsCount);
							} catch (Exception me) {
								logger.log(Level.INFO, "Exception when trying to open error folder and get error mail count.");
								me.printStackTrace();
								errRes = 53;
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					errRes = 54;
				}

				connMap.put("errorfolderresult", errRes);
			}
		}
	}

	private void updateFolderIdentifier(String folderId) {
		try {
			if(!MailUtilities.isNullOrEmptyString(folderId)) {
				DataObject commonDO = DataAccessUtil.getInstance().get("CommonMailProperties", (Criteria)null);
				if(!commonDO.isEmpty()) {
					Row r = commonDO.getFirstRow("CommonMailProperties");
					r.set("ERROR_FOLDER_IDENTIFIER", folderId);
					commonDO.updateRow(r);
					ResourcesUtil.getInstance().update(commonDO);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void checkAndAddMailProperties(String protocol,Properties props)
		throws Exception
	{
		Iterator iter = ServiceDeskUtil.getInstance().getAdditionalMailProperties(protocol);
		if(iter!=null)
		{
			while(iter.hasNext())
			{
				Row tempRow = (Row) iter.next();
				String propName = (String)tempRow.get("PROPNAME");
				String propValue = (String)tempRow.get("PROPVALUE");
				if(propName!=null && propValue!=null) {
					logger.log(Level.INFO,"Property to be added : {0}, value : {1}", new String[]{propName, propValue});
					props.setProperty(propName, propValue);
				}

			}
		}
	}

	public void closeResources(Folder folder, Store store){
 	   try{
 		  logger.log(Level.INFO,"Before closing folder in closeResources");
 		   if(folder!=null && folder.isOpen())
 		   {
 			   logger.log(Level.INFO,"folder is open so closing...");
 			   folder.close(true);
 		   }
 		   logger.log(Level.INFO,"before closing store");
 		   if(store!=null && store.isConnected())
 		   {
 			   logger.log(Level.INFO,"store is connected so closing...");
 			   store.close();
 		   }
 	   }
 	   catch(Exception ex)
 	   {
 		   logger.log(Level.INFO,"Exception when closing folder/store");
 		   ex.printStackTrace();
 	   }
	}

	/**
	 * to close the folder and store objects, or the EWS service
	 * @param connMap key:folderObj (value:folder instance of folder), key:storeObj (value:store instance of store), key:service (value:ExchangeService)
	 */
	public void closeResources(HashMap connMap){
		if(connMap != null && connMap.get("service") instanceof ExchangeService) {
			((ExchangeService)connMap.get("service")).close();
		}
		if(connMap == null || !"javamail".equals(connMap.get("mailserver"))) {
			return;
		}
		closeResources((Folder)connMap.get("errorFolderObj"), null);
		closeResources((Folder)connMap.get("folderObj"),(Store)connMap.get("storeObj"));
	}

	public boolean isSMTPAuthRequired(Long accountId)throws Exception{
		return isSMTPAuthRequired(accountId, null);
	}

	public boolean isSMTPAuthRequired(Long accountId, Long helpdeskID)throws Exception{
		String data = "false";
		DataObject globalDO=ServiceDeskUtil.getInstance().getGlobalConfigCache();
		String gconParameter = "REQUIRE_AUTHENTICATION";
		if(accountId != null && !accountId.equals(0L)){
			gconParameter = gconParameter + "FOR_ACC_" + accountId;
		}
		Criteria criteria =
            new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SMTPOutgoingMail",QueryConstants.EQUAL);
		Criteria parameterCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),gconParameter,QueryConstants.EQUAL);
		criteria = criteria.and(parameterCriteria);
		if(helpdeskID!=null) {
			criteria = criteria.and(Column.getColumn("GlobalConfig","HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
		}
		Object obj = globalDO.getValue("GlobalConfig","PARAMVALUE",criteria);
		if(obj!=null){
			data = obj.toString();
		}
		logger.log(Level.INFO, " Is SMTP Authentication Required : {0}", data);
		return Boolean.parseBoolean(data);
	}

	public void setSMTPAuthentication(boolean isRequired) throws Exception {
		setSMTPAuthentication(isRequired, null);
	}

	public void setSMTPAuthentication(boolean isRequired, Long accountId) throws Exception {
		try {
			String gconCategory = "SMTPOutgoingMail";
			String gconParameter = "REQUIRE_AUTHENTICATION";
			if(accountId != null && !accountId.equals(0L)) {
				gconParameter += "FOR_ACC_" + accountId;
			}
			String data = isRequired+"";
			String table = "GlobalConfig";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
			sq.addSelectColumn(Column.getColumn(table,"*"));

			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),gconCategory,QueryConstants.EQUAL);
			Criteria parameterCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),gconParameter,QueryConstants.EQUAL);
			criteria = criteria.and(parameterCriteria);
			sq.setCriteria(criteria);

			DataObject dObject = DataAccessUtil.getInstance().get(sq);
			if(dObject.isEmpty()) {
				Row row = new Row(table);
				row.set("CATEGORY", gconCategory);
				row.set("PARAMETER", gconParameter);
				row.set("PARAMVALUE",data);
				dObject.addRow(row);
				ResourcesUtil.getInstance().add(dObject);
			} else {
				Row row = dObject.getFirstRow(table);
				row.set("PARAMVALUE",data);
				dObject.updateRow(row);
				ResourcesUtil.getInstance().update(dObject);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occured while setting SMTPAuthentication");
			e.printStackTrace();
			throw e;
		}
	}

	public  DataObject getIncomingMailServerDetails() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("IncomingMailServer");
		DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_MAIL_SERVER");
		if(mailDO==null)
		{
			mailDO = DataAccessUtil.getInstance().get("IncomingMailServer",(Criteria)null);
			CacheUtil.addToCache("INCOMING_MAIL_SERVER",mailDO,tableNames);
		}
		return mailDO;
	}

	public  DataObject getIncomingEWSServerDetails() throws Exception{
		List tableNames = new ArrayList();
		tableNames.add("IncomingEWSServer");
		DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_EWS_SERVER");
		if(mailDO==null)
		{
			mailDO = DataAccessUtil.getInstance().get("IncomingEWSServer",(Criteria)null);
			CacheUtil.addToCache("INCOMING_EWS_SERVER",mailDO,tableNames);
		}
		return mailDO;
	}

	public DataObject getMailPortDetails() throws Exception {
		DataObject portDO = (DataObject) CacheUtil.getFromCache("MAIL_PORT_DETAILS");
		if(portDO == null) {
			portDO = DataAccessUtil.getInstance().get("MailPortDetails",(Criteria)null);
			List tableNames = new ArrayList();
			tableNames.add("MailPortDetails");
			CacheUtil.addToCache("MAIL_PORT_DETAILS", portDO,tableNames);
		}
		return portDO;
	}

	public JSONObject getMailPortDetailsJson(Long accountId) {
		String cacheKey = "MAIL_PORT_DETAILS_JSON";
		if(accountId!=null){
			if(accountId.equals(0L)){
				accountId = null;
			}
			cacheKey += "_" + accountId;
		}
		JSONObject mailPortDetailsJson = (JSONObject) CacheUtil.getFromCache(cacheKey);
		if(mailPortDetailsJson == null) {
			mailPortDetailsJson = new JSONObject();
			try {
				DataObject mailPortDetailsDO = getMailPortDetails();
				if(mailPortDetailsDO != null && !mailPortDetailsDO.isEmpty()){
					JSONObject basicJson = new JSONObject();
					JSONObject oauthJson = new JSONObject();
					Criteria cri = new Criteria(new Column("MailPortDetails", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
					Iterator mailPortDetailsRows = mailPortDetailsDO.getRows("MailPortDetails", cri);
					while(mailPortDetailsRows.hasNext()){
						Row mailPortDetailRow = (Row) mailPortDetailsRows.next();
						JSONObject protocolDetail = new JSONObject();
						protocolDetail.put("port", mailPortDetailRow.getLong("PORT"));
						protocolDetail.put("tls", mailPortDetailRow.getBoolean("TLSENABLED"));
						if(MailAuthType.BASIC == MailAuthType.fromId(mailPortDetailRow.getLong("AUTHTYPEID"))){
							basicJson.put(mailPortDetailRow.getString("EMAILTYPE"), protocolDetail);
						} else {
							oauthJson.put(mailPortDetailRow.getString("EMAILTYPE"), protocolDetail);
						}
					}
					mailPortDetailsJson.put("basic", basicJson);
					mailPortDetailsJson.put("oauth", oauthJson);
				}
				CacheUtil.addToCache(cacheKey, mailPortDetailsJson, Collections.singletonList("MailPortDetails"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return mailPortDetailsJson;
	}

	public  DataObject getOutgoingMailServerDetails() throws Exception {
		return getOutgoingMailServerDetails(null);
	}

	public  DataObject getOutgoingMailServerDetails(Long accountId) throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("OutgoingMailServer");
		String cacheKey = "OUTGOING_MAIL_SERVER";
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			tableNames.add("OutgoingMailAccountMapping");
			if(accountId != null) {
				cacheKey += "_" + accountId;
			}
		}
		DataObject mailDO = (DataObject) CacheUtil.getFromCache(cacheKey);
		if(mailDO==null)
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
			sq.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				Join accountMappingJoin = new Join("OutgoingMailServer", "OutgoingMailAccountMapping", new String[]{"SERVERID"}, new String[] {"SERVERID"}, 1);
				sq.addJoin(accountMappingJoin);
			    Criteria cri = new Criteria(new Column("OutgoingMailAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
			    sq.setCriteria(cri);
			}
			mailDO = DataAccessUtil.getInstance().get(sq);
			CacheUtil.addToCache(cacheKey,mailDO,tableNames);
		}
		return mailDO;
	}

	public  DataObject getOutgoingEWSServerDetails() throws Exception {
		return getOutgoingEWSServerDetails(null);
	}

	public  DataObject getOutgoingEWSServerDetails(Long accountId) throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("OutgoingEWSServer");
		String cacheKey = "OUTGOING_EWS_SERVER";
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			tableNames.add("OutgoingEWSAccountMapping");
			if(accountId != null) {
				cacheKey += "_" + accountId;
			}
		}
		DataObject mailDO = (DataObject) CacheUtil.getFromCache(cacheKey);
		if(mailDO==null)
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingEWSServer"));
			sq.addSelectColumn(Column.getColumn("OutgoingEWSServer", "*"));
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				Join accountMappingJoin = new Join("OutgoingEWSServer", "OutgoingEWSAccountMapping", new String[]{"ID"}, new String[] {"EWS_SERVER_ID"}, 1);
				sq.addJoin(accountMappingJoin);
				tableNames.add("OutgoingEWSAccountMapping");
				sq.setCriteria(new Criteria(new Column("OutgoingEWSAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
			}
			mailDO = DataAccessUtil.getInstance().get(sq);
			CacheUtil.addToCache(cacheKey,mailDO,tableNames);
		}
		return mailDO;
	}

	public  DataObject getOutgoingMailAliases() throws Exception{
		List tableNames = new ArrayList(1);
		tableNames.add("OutgoingMailAliases");
		DataObject aliasDO = (DataObject) CacheUtil.getFromCache("OUTGOING_MAIL_ALIASES");
		if(aliasDO==null)
		{
			aliasDO = DataAccessUtil.getInstance().get("OutgoingMailAliases",(Criteria)null);
			CacheUtil.addToCache("OUTGOING_MAIL_ALIASES",aliasDO,tableNames);
		}
		return aliasDO;
	}

	public void addToMessageIdCache(String messageId, Long sentTime) throws Exception {
		synchronized ("MESSAGE_ID_CACHE") {
		  Integer cacheSize = CacheUtil.getLRUCacheSize("MESSAGE_ID_CACHE");
		  if(cacheSize==null){//cache not exists
		 	getMessageIdCache();
		  }
	  	  CacheUtil.addToLRUCache("MESSAGE_ID_CACHE",messageId, sentTime, null);
		}
	}

	//! Fetching least time from cache
	public Long fetchLeastTimeFromCache() throws Exception {
		LinkedHashMap cachedObject = getMessageIdCache();
		Long cachedSentTime = (Long)CacheUtil.getFromCache("MESSAGEID_LEAST_TIME");
		if(cachedObject !=null && !cachedObject.containsValue(cachedSentTime) && !cachedObject.isEmpty()) {
			cachedSentTime = null;
			Iterator iter = cachedObject.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry e = (Map.Entry) iter.next();
				Long time = (Long)e.getValue();
				if(cachedSentTime==null) {
					cachedSentTime = time;
				}
				else if(cachedSentTime>time) {
					cachedSentTime = time;
				}
			}
			CacheUtil.addToCache("MESSAGEID_LEAST_TIME", cachedSentTime, null);
		}
		return cachedSentTime;
	}

	public boolean isNotificationMail(String messageId, Long sentTime)throws Exception {
		boolean isNotificationMail = false;
		if(messageId!=null) {
			if(CacheUtil.checkLRUCacheContainsKey("MESSAGE_ID_CACHE",messageId)) {
				return true;
			}
			Long cachedSentTime = fetchLeastTimeFromCache();
			if(cachedSentTime==null) {
				cachedSentTime = 0L;
			}
			if(sentTime>cachedSentTime) {
				isNotificationMail = false;
			}
			else if(sentTime<cachedSentTime) {
				try
				{
					DataObject notDO = DataAccessUtil.getInstance().get(
			            "Notification",
			            new Criteria(Column.getColumn("Notification","MESSAGEID"),messageId,0,false));

					if(!notDO.isEmpty()&& notDO.containsTable("Notification")) {
						isNotificationMail = true;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					logger.log(Level.INFO," Exception while trying to check isNotificationMail.");
				}
			}
		}
		return isNotificationMail;
	}

	public LinkedHashMap getMessageIdCache() throws Exception {
		Integer cacheSize = CacheUtil.getLRUCacheSize("MESSAGE_ID_CACHE");
		if(cacheSize==null) {//cache not exists
			synchronized ("MESSAGE_ID_CACHE") {
				cacheSize = CacheUtil.getLRUCacheSize("MESSAGE_ID_CACHE");
				if(cacheSize==null) {
					int cacheCount = CacheUtil.getLRUCacheMaxSize("MESSAGE_ID_CACHE");
					//fetch messageIDs
					SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Notification"));
					sqlImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
					sqlImpl.addSelectColumn(Column.getColumn("Notification", "MESSAGEID"));
					sqlImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"));
					sqlImpl.setRange(new Range(0,cacheCount));
					sqlImpl.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONID"), false));
					DataObject messageDO = DataAccessUtil.getInstance().get(sqlImpl);
					Iterator iter = messageDO.getRows("Notification");
					while(iter.hasNext()) {
						Row messageRow = (Row)iter.next();
						CacheUtil.addToLRUCache("MESSAGE_ID_CACHE",(String)messageRow.get("MESSAGEID"),(Long)messageRow.get("NOTIFICATIONDATE"), null);
					}
				}
			}
		}
		//cache exists
		LinkedHashMap cachedObject = CacheUtil.getLRUCacheAsLinkedHashMap("MESSAGE_ID_CACHE");
		return cachedObject;
	}

	private static Integer syncInt = new Integer(1);
	public  DataObject getIncomingMailAliases() throws Exception {
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("IncomingMailAliases");
		DataObject dobj = (DataObject) CacheUtil.getFromCache("INCOMING_MAIL_ALIASES");
		if(dobj==null)
		{
			synchronized (syncInt) {
				dobj = (DataObject) CacheUtil.getFromCache("INCOMING_MAIL_ALIASES",tableNames);
				if(dobj==null) {
					dobj = DataAccessUtil.getInstance().get("IncomingMailAliases",(Criteria)null);
					CacheUtil.addToCache("INCOMING_MAIL_ALIASES",dobj,tableNames);
				}
			}
		}
		return dobj;
	}

	public HashMap<String,Object> getCommonMailProperties() throws Exception {
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("CommonMailProperties");
		HashMap<String,Object> propsMap = (HashMap) CacheUtil.getFromCache("COMMONMAILPROPERTIES");
		if(propsMap==null) {
			propsMap = new HashMap();
			DataObject propsDO = ResourcesUtil.getInstance().get("CommonMailProperties",(Criteria)null);
			Row row = propsDO.getRow("CommonMailProperties",(Criteria)null);
			propsMap.put("fetchinterval",row.get("MAILFETCHINTERVAL"));
			propsMap.put("mailbox",row.get("MAILBOX"));
			propsMap.put("disablenewrequest",row.get("DISABLENEWREQUEST"));
			propsMap.put("exceptionlist",row.get("EXCEPTIONLIST"));
			propsMap.put("maildebug",row.get("MAILDEBUG"));
			propsMap.put("ERRORFOLDERENABLED", row.get("ERROR_FOLDER_ENABLED"));
			propsMap.put("ERRORFOLDERNAME", row.get("ERROR_FOLDER_NAME"));
			propsMap.put("ERRORFOLDERIDENTIFIER", row.get("ERROR_FOLDER_IDENTIFIER"));
			propsMap.put("ERRORSTOPMAILFETCHING", row.get("ERROR_STOP_MAIL_FETCHING"));
			propsMap.put("ERRORMAILSTHRESHOLD", row.get("ERROR_MAILS_THRESHOLD"));
			propsMap.put("ERRORMAILNOTIFICATIONENABLED", row.get("ERROR_MAIL_NOTIFICATION_ENABLED"));
			CacheUtil.addToCache("COMMONMAILPROPERTIES",propsMap,tableNames);
		}
		return propsMap;
	}

	public Object getCommonMailProperty(String propertyKey) {
		if(!MailUtilities.isNullOrEmptyString(propertyKey)) {
			try {
				return getCommonMailProperties().get(propertyKey);
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * to fetch string of selected mail server
	 * @return String(whether javamail/ews)
	 * @throws Exception
	 */
	public  String getSelectedIncomingServer() throws Exception{
		String incomingServer = null;
		ArrayList tableNames = new ArrayList();
		tableNames.add("IncomingMailServer");
		tableNames.add("IncomingEWSServer");
		incomingServer = (String)CacheUtil.getFromCache("SELECTED_INCOMINGSERVER",tableNames,true);
		if(incomingServer==null)
		{
			Criteria cri =  new Criteria(new Column("IncomingMailServer", "ISENABLED"),true,QueryConstants.EQUAL);
			DataObject mailAPIDO = DataAccessUtil.getInstance().get("IncomingMailServer", cri);
			if(!mailAPIDO.isEmpty()) {
				incomingServer = "javamail";
			}

			cri =  new Criteria(new Column("IncomingEWSServer", "ISENABLED"),true,QueryConstants.EQUAL);
			DataObject ewsAPIDO = DataAccessUtil.getInstance().get("IncomingEWSServer", cri);
			if(!ewsAPIDO.isEmpty()) {
				incomingServer = "ews";
			}
			CacheUtil.addToCache("SELECTED_INCOMINGSERVER",incomingServer,tableNames);
		}
		return incomingServer;
	}

	public  String getSelectedOutgoingServer() throws Exception{
		return getSelectedOutgoingServer(null);
	}

	public  String getSelectedOutgoingServer(Long accId) throws Exception{
		String outgoingServer = null;
		ArrayList tableNames = new ArrayList();
		tableNames.add("OutgoingMailServer");
		tableNames.add("OutgoingEWSServer");
		String cacheKey = "SELECTED_OUTGOINGSERVER";
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			tableNames.add("OutgoingMailAccountMapping");
			tableNames.add("OutgoingEWSAccountMapping");
			if(accId != null && accId.equals(0L)){
				accId = null;
			}
			if(accId != null) {
				cacheKey += "_" + accId;
			}
		}
		outgoingServer = (String)CacheUtil.getFromCache(cacheKey,tableNames,true);
		if(outgoingServer==null) {
			Criteria cri =  new Criteria(new Column("OutgoingMailServer", "ISENABLED"),true,QueryConstants.EQUAL);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
			sq.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				Join accountMappingJoin = new Join("OutgoingMailServer", "OutgoingMailAccountMapping", new String[]{"SERVERID"}, new String[] {"SERVERID"}, 1);
				sq.addJoin(accountMappingJoin);
				cri = cri.and(new Criteria(new Column("OutgoingMailAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL));
			}
			sq.setCriteria(cri);
			DataObject mailAPIDO = DataAccessUtil.getInstance().get(sq);
			if(!mailAPIDO.isEmpty()) {
				outgoingServer = "javamail";
			}

			cri =  new Criteria(new Column("OutgoingEWSServer", "ISENABLED"),true,QueryConstants.EQUAL);
			sq = new SelectQueryImpl(Table.getTable("OutgoingEWSServer"));
			sq.addSelectColumn(Column.getColumn("OutgoingEWSServer", "*"));
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				Join accountMappingJoin = new Join("OutgoingEWSServer", "OutgoingEWSAccountMapping", new String[]{"ID"}, new String[] {"EWS_SERVER_ID"}, 1);
				sq.addJoin(accountMappingJoin);
			    cri = cri.and(new Criteria(new Column("OutgoingEWSAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL));
			}
			sq.setCriteria(cri);
			DataObject ewsAPIDO = DataAccessUtil.getInstance().get(sq);
			if(!ewsAPIDO.isEmpty()) {
				outgoingServer = "ews";
			}
			CacheUtil.addToCache(cacheKey,outgoingServer,tableNames);
		}
		return outgoingServer;
	}

	public  void  setCommonMailProperties(EMailDefForm mailForm) throws Exception{
		DataObject dobj = DataAccessUtil.getInstance().get("CommonMailProperties",(Criteria)null);
		if(!dobj.isEmpty())
		{
			Long fetchInterval = Long.valueOf(mailForm.getFetchInterval());
			Boolean disableNewRequest = Boolean.valueOf(mailForm.getDisableNewRequest());
			Boolean enableDebugStatus =Boolean.valueOf(mailForm.getEnableDebug());
			String exceptionList  = mailForm.getExceptionList();
			String errorFolderOptionStr = mailForm.getErrorFolderOption();
			String mailType = mailForm.getIncomingMailOption();
			if("javamail".equals(mailType)){
				String protocol = "basic".equalsIgnoreCase(mailForm.getIncAuthType()) ?
						mailForm.getIncomingEmailType() : mailForm.getIncJavaOauthProto();
				if(("pop3".equalsIgnoreCase(protocol) || "pop3s".equalsIgnoreCase(protocol))
						&& Boolean.parseBoolean(errorFolderOptionStr)){
					logger.log(Level.INFO,"Disabling errorFolderOption because the selected protocol is POP(S)");
					errorFolderOptionStr = "false";
				}
			}
			Boolean errorFolderOption = Boolean.valueOf(errorFolderOptionStr);
			String errorFolderName = mailForm.getErrorFolderName();
			Boolean stopFetching = Boolean.valueOf(mailForm.getStopMailFetching());
			Long errorFolderThreshold = Long.valueOf(mailForm.getErrorFolderThreshold());
			Boolean errorMailNotification = Boolean.valueOf(mailForm.getErrorNotification());

			logger.log(Level.FINEST,"fetchInterval form component is {0} ",fetchInterval);
			logger.log(Level.FINEST,"disableNewRequest form component is {0} ",disableNewRequest);
			logger.log(Level.FINEST,"enableDebug form component is {0} ",enableDebugStatus);
			logger.log(Level.FINEST,"exceptionList form component is {0} ",exceptionList);
			logger.log(Level.FINEST,"errorFolderOption is {0} ",errorFolderOption);
			logger.log(Level.FINEST,"errorFolderName is {0} ",errorFolderName);
			logger.log(Level.FINEST,"stop mail fetching {0} after {1} mails",new Object[]{stopFetching, errorFolderThreshold});
			logger.log(Level.FINEST,"errorMail Notification {0} ",errorMailNotification);

			Row propRow = dobj.getRow("CommonMailProperties",(Criteria)null);
			propRow.set("MAILDEBUG",enableDebugStatus);
			propRow.set("MAILFETCHINTERVAL",fetchInterval);
			propRow.set("DISABLENEWREQUEST",disableNewRequest);
			propRow.set("EXCEPTIONLIST",exceptionList);

			propRow.set("ERROR_FOLDER_ENABLED",errorFolderOption);
			if(errorFolderOption) {
				if(MailUtilities.isNullOrEmptyString(errorFolderName)) {
					logger.log(Level.INFO,"Error folder name :: "+errorFolderName+" is null or empty. Hence, the error folder option is not saved");
					propRow.set("ERROR_FOLDER_ENABLED",false);
				} else {
					propRow.set("ERROR_FOLDER_NAME",errorFolderName);
					propRow.set("ERROR_STOP_MAIL_FETCHING",stopFetching);
					Long boundedThreshold = Math.min(Math.max(1,errorFolderThreshold),100);
					if(!boundedThreshold.equals(errorFolderThreshold)){
						logger.log(Level.INFO,"errorFolderThreshold value ( "+errorFolderThreshold+" ) doesn't fall between 1 and 100. So, setting the value between 1 and 100 -> errorFolderThreshold :: "+boundedThreshold);
					}
					errorFolderThreshold = boundedThreshold;
					propRow.set("ERROR_MAILS_THRESHOLD",errorFolderThreshold);
					propRow.set("ERROR_MAIL_NOTIFICATION_ENABLED",errorMailNotification);
					propRow.set("ERROR_FOLDER_IDENTIFIER",null);
				}
			}

			dobj.updateRow(propRow);
			ResourcesUtil.getInstance().update(dobj);
		} else
		{
			logger.log(Level.INFO,"CommonMailProperties row is empty. Hence, not updating the commonMailProperties");
		}

	}

	public int testIncomingEWSServer() {
		HashMap connMap =  tryIncomingEWSServer();
		closeResources(connMap);
		return (Integer)connMap.get("connresult");
	}

	public HashMap tryIncomingEWSServer() {
		HashMap connMap = new HashMap();
		int conRes=0;
		Long proxyId = null;
		ExchangeService service = new ExchangeService();
		try{
			connMap.put("mailserver","ews");
			Criteria isEnabledCriteria = new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL);
			Row incomingRow = getIncomingEWSServerDetails().getDataObject("IncomingEWSServer", isEnabledCriteria).getRow("IncomingEWSServer");

			if(incomingRow == null) {
				throw new NullPointerException("EWS Server Not configured! No row found!");
			}

			String ewsURL= (String)incomingRow.get("SERVERURL");
			String ewsUsername = (String)incomingRow.get("USERNAME");
			String ewsPassword = (String)incomingRow.get("USERPWD");
			proxyId = (Long)incomingRow.get("PROXYID");

			logger.log(Level.INFO, "ewsurl::"+ewsURL);
			service.setUrl(new URI(ewsURL));

			if (proxyId != null) {
				HashMap<String,String> proxyDetails = HttpClientUtil.fetchProxyDetails();
				if (proxyDetails != null) {
					String proxyHost = proxyDetails.get("proxyHost");
					String proxyPort = proxyDetails.get("proxyPort");
					String proxyUsername = proxyDetails.get("proxyUsername");
					String proxyPassword = proxyDetails.get("proxyPassword");
					WebProxy webProxy;
					WebProxyCredentials webProxyCredentials = null;
					if (!"".equals(proxyUsername)) {
						webProxyCredentials = new WebProxyCredentials(proxyUsername, proxyPassword, null);
					}
					if (!"".equals(proxyHost) && !"".equals(proxyPort)) {
						int proxyPortInt = Integer.parseInt(proxyPort);
						webProxy = (webProxyCredentials == null)
								? new WebProxy(proxyHost, proxyPortInt)
								: new WebProxy(proxyHost, proxyPortInt, webProxyCredentials);
						service.setWebProxy(webProxy);
						logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be fetched from EWS through the proxy server");
					}
				}
			}

			if (MailAuthType.oauthId().equals(incomingRow.getLong("AUTHTYPEID"))) {
				OauthMailUtil.getInstance().setHeader(service, incomingRow.getLong("OAUTHCREDENTIALID"), true, "ews");
			} else {
				ExchangeCredentials credentials;
				int domainIndex = ewsUsername.indexOf("\\");
				if(domainIndex!=-1) {
					String domain = ewsUsername.substring(0, domainIndex);
					ewsUsername = ewsUsername.substring(domainIndex+1);
					credentials = new WebCredentials(ewsUsername, ewsPassword, domain);
				} else {
					credentials = new WebCredentials(ewsUsername, ewsPassword);
				}
				service.setCredentials(credentials);
			}
			Boolean isDebuggerEnabled = (Boolean) getCommonMailProperties().get("maildebug");
			if(isDebuggerEnabled) {
				service.setTraceEnabled(true);
				service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
				service.setTraceListener(new ITraceListener() {
					public void trace(String traceType, String traceMessage) {
						logger.log(Level.INFO, "Type:" + traceType + " Message:" + traceMessage);
					}
				});
			}

			microsoft.exchange.webservices.data.core.service.folder.Folder folder =
				microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, WellKnownFolderName.Inbox);

			Long pendingCount = Long.valueOf(folder.getTotalCount());
			conRes = 1;
			connMap.put("connresult",conRes);
			connMap.put("service",service);
			connMap.put("pendingCount",pendingCount);
			connMap.put("folderObj",folder);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			service.close();
			if(proxyId != null) {
				conRes = getErrorIdForProxyException(ex,"ews");
			} else {
				conRes = getEWSErrorIdForException(ex);
			}
			connMap.put("connresult",conRes);
		}

		if(conRes == 1){
			checkErrorFolderConnectivity(service, connMap);
		}

		return connMap;
	}

	public Integer getEWSErrorIdForException(Exception ex) {
		String rootCause = getRootException(ex).toString();
		if(rootCause.contains("(401)Unauthorized")){
			return 301;										//Authentication Failed
		} else if(rootCause.contains("(404)Not Found")) {
			return 302;										//URL Doesn't Exists or URL incorrect
		} else if(rootCause.contains("java.net.UnknownHostException")) {
			return 303;										//Host not Found or Host Unreachable
		} else if(rootCause.contains("java.net.NoRouteToHostException")) {
			return 304;										//Connectivity with Exchange Port not Found
		} else if(rootCause.contains("NullPointerException") && ex.getMessage().contains("The request failed. null")) {
			return 305;
		} else {
			return 400;										//Unknown
		}
	}

	public  int  testIncomingServer()
	{
		HashMap connMap =  tryFolderConnection(true);
		return (Integer)connMap.get("connresult");
	}

	public SMTPAuthenticator getSMTPAuthenticator(java.util.Properties props, Long accountId) throws Exception {
		SMTPAuthenticator authenticator = null;
		Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
		Row row = getOutgoingMailServerDetails(accountId).getDataObject("OutgoingMailServer", isEnabledCriteria).getRow("OutgoingMailServer");

		if(row == null) {
			throw new NullPointerException("No Outgoing Mail Server Row Found/Enabled");
		}

		props.setProperty("mail.smtp.auth","true"); //No I18N
		MailAuthType type = MailAuthType.fromId(row.getLong("AUTHTYPEID"));
		if(type.equals(MailAuthType.BASIC)) {
			authenticator = getBasicSMTPAuthenticator(props, accountId);
		} else if(type.equals(MailAuthType.OAUTH)) {
			props.setProperty("mail.smtp.auth.mechanisms","XOAUTH2");
			authenticator = getOauthSMTPAuthenticator(row.getLong("SERVERID"), row.getLong("OAUTHCREDENTIALID"));
		}

        return authenticator;
	}

	public SMTPAuthenticator getOauthSMTPAuthenticator(Long serverId, Long credId) throws  Exception {
		Criteria serverIdCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, QueryConstants.EQUAL);
                Row row = DataAccessUtil.getInstance().get("SMTPAuthLoginInfo", serverIdCriteria).getRow("SMTPAuthLoginInfo");

                if(row == null) {
                       throw new NullPointerException("No SMTPAuthLoginInfo row found for id: "+serverId);
                }

                String loginName = row.getString("LOGINNAME");
                String password = OauthMailUtil.getInstance().getAccessTokenValue(credId, false, "javamail");
                return new SMTPAuthenticator(loginName, password);
	}

	public SMTPAuthenticator getBasicSMTPAuthenticator(java.util.Properties props, Long accId) throws Exception {
		if(MailUtilities.getInstance().isSMTPAuthRequired(accId))
		{
			String tableName = "OutgoingMailServer";
			String loginInfoTableName = "SMTPAuthLoginInfo";
			String passwordTableName = "PasswordInfo";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName,"SERVERID"));
			sq.addSelectColumn(Column.getColumn(tableName,"HOSTNAME"));
			sq.addSelectColumn(Column.getColumn(tableName,"ALTERNATEHOSTNAME"));
			sq.addSelectColumn(Column.getColumn(tableName,"PORTID"));
			sq.addSelectColumn(Column.getColumn(loginInfoTableName,"SERVERID"));
			sq.addSelectColumn(Column.getColumn(loginInfoTableName,"LOGINNAME"));
			sq.addSelectColumn(Column.getColumn(loginInfoTableName,"PASSWORDID"));
			sq.addSelectColumn(Column.getColumn(passwordTableName,"PASSWORDID"));
			sq.addSelectColumn(Column.getColumn(passwordTableName,"DOMAINPASSWORD"));
			Criteria basicAuthCriteria = new Criteria(Column.getColumn(tableName,"AUTHTYPEID"), MailAuthType.basicId(), QueryConstants.EQUAL);
			if(ServiceDeskUtil.isMSPLicense()){
				Join accJoin = new Join("OutgoingMailServer", "OutgoingMailAccountMapping", new String[]{"SERVERID"}, new String[] {"SERVERID"}, 1);
				sq.addJoin(accJoin);
				basicAuthCriteria = basicAuthCriteria.and(new Criteria(Column.getColumn("OutgoingMailAccountMapping","ACCOUNTID"), accId, QueryConstants.EQUAL));
			}
			sq.setCriteria(basicAuthCriteria);
			String[] baseColumns = {"SERVERID"};
			Join loginInfoJoin = new Join(tableName, loginInfoTableName,baseColumns, baseColumns, 1);
			sq.addJoin(loginInfoJoin);
			baseColumns = new String[]{"PASSWORDID"};
			Join passwordJoin = new Join(loginInfoTableName, passwordTableName,baseColumns, baseColumns, 1);
			sq.addJoin(passwordJoin);
			DataObject outgoingDO = DataAccessUtil.getInstance().get(sq);
			String userName = null;
			String passWord = null;

			if( outgoingDO.containsTable("SMTPAuthLoginInfo") )
			{
				userName = (String)outgoingDO.getFirstValue("SMTPAuthLoginInfo", "LOGINNAME");
			}
			if( outgoingDO.containsTable("PasswordInfo") )
			{
				passWord = (String)outgoingDO.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
			}
			return new SMTPAuthenticator(userName, passWord);
		}
		else {
		     props.setProperty("mail.smtp.auth","false");
		}
		return null;
	}

	public Long getPendingMailCount(){
		Long pendingMailCount = null;
		try{
			String mailServer = getSelectedIncomingServer();
			if("javamail".equals(mailServer)) {
				HashMap connMap =  tryFolderConnection(true);
				int conRes = (Integer)connMap.get("connresult");
				if (conRes == 1)
				{
					pendingMailCount = (Long)connMap.get("pendingCount");
				}
			}
			else {
				HashMap ewsMap =  tryIncomingEWSServer();
				closeResources(ewsMap);
				int connRes = (Integer)ewsMap.get("connresult");
				if(connRes == 1) {
					pendingMailCount = (Long)ewsMap.get("pendingCount");
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return pendingMailCount;
	}
	public  HashMap getConnectionMap(boolean closeResources) throws Exception{
		String mailServer = getSelectedIncomingServer();
		if("javamail".equals(mailServer)) {
			return tryFolderConnection(closeResources);
		}
		else {
			HashMap connMap = tryIncomingEWSServer();
			if(closeResources) {
				closeResources(connMap);
			}
			return connMap;
		}
	}

	/**
	 * to get root cause exception
	 * @param exception Throwable
	 * @return Throwable
	 */
	public static Throwable getRootException(Throwable exception){
		Throwable rootException = exception;
		while(rootException.getCause() != null){
			rootException = rootException.getCause();
		}
		return rootException;
	}

	/**
	 * return mail error message for the given error code
	 * @param errorCode int
	 * @return message String
	 */
	public String getMailErrorMessage(int errorCode)
	{
		try {
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			String message;
			switch(errorCode){
				// Some known problems and descriptive messages for them.
				case -10:
						message = bnd.getString("sdp.admin.testmail.incoming.10");
				break;

				case -31:
						message = bnd.getString("sdp.admin.testmail.incoming.31");
				break;

				case -32: //Host not found
						message = bnd.getString("sdp.admin.testmail.incoming.32");
				break;

				case -33: //PKIX exception
						message = bnd.getString("sdp.admin.testmail.incoming.33");
				break;

				case -35: //Connection Exception
						message = bnd.getString("sdp.admin.testmail.incoming.35");
				break;

				case -36: //Proxy Authentication exception
						message = bnd.getString("admin.testmail.incoming.36");
				break;

				case -37: //Proxy Configuration exception
						message = bnd.getString("admin.testmail.incoming.37");
				break;

				case -40:
						message = bnd.getString("sdp.admin.testmail.incoming.40");
				break;

				case 301:
						message = bnd.getString("sdp.admin.testmail.incoming.31");
				break;

				case 302:
						message = bnd.getString("sdp.admin.testmail.incoming.302");
				break;

				case 303:
						message = bnd.getString("sdp.admin.testmail.incoming.32");
				break;

				case 304:
						message = bnd.getString("sdp.admin.testmail.incoming.35");
				break;

				case 305:
						message = bnd.getString("sdp.admin.testmail.incoming.302");
				break;
				case 306: //Proxy Authentication exception
						message = bnd.getString("admin.testmail.incoming.36");
				break;

				case 307: //Proxy Configuration exception
					message = bnd.getString("admin.testmail.incoming.37");
				break;
				case 400:
						message = bnd.getString("sdp.admin.testmail.incoming.30");
				break;

				default:
						message = bnd.getString("sdp.admin.testmail.error");
			}
			return message;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return "Unknown Error occurred. Please refer to logs";
		}
	}

	public boolean isMailFetchingScheduleRunning(){
		String scheduleName = getMailFetchingScheduleName();
		try {
			if(scheduleName == null){
				return false;
			}
			return CalendarScheduler.isScheduleEnabled(scheduleName);
		} catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}

	public  String getMailFetchingScheduleName()
	{
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		if(helpdeskid != null){
			return "MailFetchingSchedule_" +helpdeskid;
		}
		return null;
	}

	public static boolean isNullOrEmptyString(String object) {
		return object == null || object.trim().isEmpty();
	}

	public void putEntryInMailFetchingSchedule(Long scheduleid) throws Exception{
		DataObject mailFetchingScheduleDO = ResourcesUtil.getInstance().constructDataObject();
		Row r = new Row("MailFetchingSchedule");
		r.set("SCHEDULEID", scheduleid);
		mailFetchingScheduleDO.addRow(r);
		ResourcesUtil.getInstance().add(mailFetchingScheduleDO);
	}

	public  Long getMailFetchingScheduleInterval() throws Exception
	{
		Long fetchInterval = null;
		HashMap<String,Object> hashMap = getCommonMailProperties();
		if(!hashMap.isEmpty())
		{
			fetchInterval = (Long)hashMap.get("fetchinterval");
		}
		return  fetchInterval;
	}

	public void addMailFetchingSchedule(boolean startSchedule) throws Exception {
		StringBuilder logStr=new StringBuilder();

		String username;
		try {
			username=ServiceDeskUtil.getInstance().getLoginName();
		} catch (Exception ex) {
			username="System";
		}

		CalendarScheduler.deleteSchedule(getMailFetchingScheduleName());
		 final DataObject scheduleDO=ResourcesUtil.getInstance().constructDataObject();
	        Row scheduleRow=new Row("Schedule");
	        scheduleRow.set("SCHEDULE_NAME",getMailFetchingScheduleName());
	        scheduleDO.addRow(scheduleRow);

	        Row periodicRow=new Row("Periodic");
	        periodicRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
	        periodicRow.set("TIME_PERIOD",getMailFetchingScheduleInterval());
	        scheduleDO.addRow(periodicRow);

	        try{
	        	SDTxHandler.runInTransaction(new SDTxHandler.Transaction(){
	                @Override
	                public void execute() throws Exception{
	                	Scheduler sc = CalendarScheduler.getScheduler();
	                    Long scheduleId=sc.createSchedule(scheduleDO);
	                    putEntryInMailFetchingSchedule(scheduleId);
	                }
	            });
	        }catch (Exception exception){
	        	logger.log(Level.SEVERE,"Error while Scheduling Mail Fetching");
	            throw exception;
	        }

	        logStr.append(username).append(" has added a new mail fetching schedule.");
	        logger.log(Level.INFO,logStr.toString());
	        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings",logStr.toString(),null,2,1);

		if(startSchedule){
			logStr=new StringBuilder();
			logStr.append(username);

			DataObject taskInputDO = ResourcesUtil.getInstance().constructDataObject();
			Row taskInputRow = new Row("Task_Input");
			taskInputDO.addRow(taskInputRow);

			Scheduler sc = CalendarScheduler.getScheduler();
			sc.scheduleTask(getMailFetchingScheduleName(),"MailFetchingTemplate", taskInputDO,2,500,-1,"MailFetching");
			logStr.append(" has started mail fetching schedule");
			logger.log(Level.INFO,logStr.toString());
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings",logStr.toString(),null,2,1);
		}
	}

	public void updateAndStartMailFetchingSchedule(DataObject scheduleDO) throws Exception{
		StringBuilder builder = new StringBuilder();
		String username;
		try {
			username=ServiceDeskUtil.getInstance().getLoginName();
		} catch (Exception ex) {
			username="System";
		}
		if(scheduleDO != null && !scheduleDO.isEmpty()) {
			Row periodicRow = scheduleDO.getRow("Periodic");
			Long existingTimePeriod = (Long)periodicRow.get("TIME_PERIOD");
			Long currentTimePeriod = getMailFetchingScheduleInterval();
			if(!existingTimePeriod.equals(currentTimePeriod)) {
				periodicRow.set("TIME_PERIOD", currentTimePeriod);
				scheduleDO.updateRow(periodicRow);
				ResourcesUtil.getInstance().update(scheduleDO);

				builder.append(username).append(" has updated the mail fetching interval. ");
				logger.log(Level.INFO,builder.toString());
			}
			ServiceDeskUtil.enableTaskInputForSchedule(getMailFetchingScheduleName(), "MailFetchingTemplate", "MailFetching");
			builder.append(username).append(" has started the mail fetching schedule");
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings",builder.toString(),null,2,2);
		} else {
			throw new Exception("Empty schedule dataobject is being passed");
		}
	}

	public void stopMailFetchingSchedule(String cause) throws Exception {
		StringBuilder builder = new StringBuilder();
		String username;
		try {
			username=ServiceDeskUtil.getInstance().getLoginName();
		} catch (Exception ex) {
			username="System";
		}
		builder.append(username);

		CalendarScheduler.disableTaskInputForSchedule(MailUtilities.getInstance().getMailFetchingScheduleName());
		builder.append(" has stopped the mail fetching schedule");
		logger.log(Level.INFO, builder.toString());
		ServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings",builder.toString(),cause,2,2);
	}

	public DataObject getMailFetchingScheduleDO() throws Exception{
		ArrayList<String> tableNames = new ArrayList<>();
		tableNames.add("Schedule");
		tableNames.add("Scheduled_Task");
		tableNames.add("Periodic");
		tableNames.add("Task_Input");
		Criteria c = new Criteria(new Column("Schedule","SCHEDULE_NAME"),getMailFetchingScheduleName(),QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get(tableNames,c);
	}

	public static List<String> getOauthPropNames(String prefix) {
		List<String> oauthPropKeys = new ArrayList<>();
		switch (prefix) {
			case "incJavaOauth":
				oauthPropKeys.addAll(Arrays.asList("Host", "Username", "Email", "Proto", "Port", "Tls", "ProxyEnabled"));
				break;
			case "incEwsOauth":
				oauthPropKeys.addAll(Arrays.asList("ConnectUrl", "Username", "Email", "ProxyEnabled"));
				break;
			case "outJavaOauth":
				oauthPropKeys.addAll(Arrays.asList("Host", "AltHost", "SenderName", "Email", "Username", "Proto", "Port", "Tls", "ProxyEnabled"));
				break;
			case "outEwsOauth":
				oauthPropKeys.addAll(Arrays.asList("ConnectUrl", "Username", "SenderName", "Email", "ProxyEnabled"));
				break;
			default:
				break;
		}
		oauthPropKeys.addAll(Arrays.asList("ClientId", "ClientSecret", "AuthUrl", "TokenUrl", "Scope"));
		return oauthPropKeys;
	}

	public static Properties extractOauthPropsFromRequest(HttpServletRequest request, String prefix) {
		Properties oauthProps = new Properties();
		for (String suffix : getOauthPropNames(prefix)) {
			String propName = prefix + suffix;
			if (request.getParameter(propName) != null) {
				oauthProps.setProperty(propName, request.getParameter(propName));
			}
		}
		if ("true".equalsIgnoreCase(request.getParameter("changeClientSecret"))) {
			oauthProps.setProperty("changeClientSecret", "true");
		}
		return oauthProps;
	}

	public static Row getRowByAuthType(DataObject dataObject, String tableName, String colName, MailAuthType authType) throws Exception {
		if (dataObject.containsTable(tableName)) {
			Criteria authTypeCriteria = new Criteria(Column.getColumn(tableName, colName), MailAuthType.getId(authType), QueryConstants.EQUAL);
			return dataObject.getRow(tableName, authTypeCriteria);
		}
		return null;
	}

	public static void setSuccessAlert(HttpServletRequest request, String message) throws Exception {
		setAlert(request, "success", message);
	}

	public void setFailureAlert(HttpServletRequest request, int errorCode, Properties props, String defaultMessage) throws Exception {
		String myCode = ServiceDeskUtil.getInstance().getAdventNetErrorString(errorCode);
		String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
		for (String code : props.stringPropertyNames()) {
			if (myCode.equals(code)) {
				setFailureAlert(request, props.getProperty(code));
				logger.log(Level.SEVERE, props.getProperty(code) + " : " + errorMsg);
				return;
			}
		}
		defaultMessage = defaultMessage + " : " + errorMsg;
		MailUtilities.setFailureAlert(request, defaultMessage, true);
	}

	public static void setFailureAlert(HttpServletRequest request, String message) throws Exception {
		setFailureAlert(request, message, false);
	}

	public static void setFailureAlert(HttpServletRequest request, String message, boolean contactSupport) throws Exception {
		if (contactSupport) {
			message = message + "<br><br>" + new SDResourceBundle(request).getString("sdp.error");
		}
		setAlert(request, "failure", message);
	}

	public static void setInfoAlert(HttpServletRequest request, String message) throws Exception {
		setAlert(request, "info", message);
	}

	public static void setWarningAlert(HttpServletRequest request, String message) throws Exception {
		setAlert(request, "warning", message);
	}

	public static void setAlert(HttpServletRequest request, String type, String message) throws Exception {
		setAlert(request, new JSONObject().put("type", type).put("message", message));
	}

	public static void setAlert(HttpServletRequest request, JSONObject jsonObject) throws Exception {
		String message = jsonObject.getString("message");
		message = XSSEncoder.getInstance().encodeJS(message.replace("\n", "<br>"));
		jsonObject.put("message", message);
		request.setAttribute("AlertMessage", jsonObject);
	}

	public Integer getErrorIdForProxyException(Exception ex, String mailServerType) {
		if("ews".equals(mailServerType)){
			String rootCause = getRootException(ex).toString();
			if(rootCause.contains("(407)Proxy Authentication Required")){
				return 306;										//Proxy Authentication Failed
			} else if(rootCause.contains("java.net.ConnectException")){
				return 307;										//Proxy Server Connection Failed
			} else {
				return getEWSErrorIdForException(ex);
			}
		}
		if ((ex.getCause() != null) && (ex.getCause().toString().contains("Proxy Authentication Required"))) {
			return -36;
		} else {
			if (ex.toString().contains("Using web proxy")) {
				return -37;
			}
			return -35;
		}
	}

	public String getInstanceIdHeaderValue() {
		String instanceId;
		try {
			instanceId = String.valueOf(((HashMap)CacheUtil.getFromCache("PRODUCTLICENSE_INFO")).get("LICENSEID"));
		}
		catch (NullPointerException npe) {
			logger.log(Level.INFO,"Going to add PRODUCTLICENSE_INFO cache");
			LicenseExpire.getInstance().getLicenseInfo();
			instanceId = String.valueOf(((HashMap)CacheUtil.getFromCache("PRODUCTLICENSE_INFO")).get("LICENSEID"));
		}
		if("".equals(instanceId))
		{
			if(Wield.getInstance().getUserType().equals("F")) {
				instanceId="free";
			} else {
				instanceId="trial";
			}
		}
		if(isNullOrEmptyString(instanceId)) {
			return "null";
		}
		return instanceId;
	}

	public JSONObject getOutgoingEmailAddress() throws Exception {
		JSONObject resultJSON = new JSONObject();
		String mailserver = getSelectedOutgoingServer();
		if("ews".equals(mailserver)) {
			Criteria isEnabledCriteria = new Criteria(new Column("OutgoingEWSServer","ISENABLED"), true, QueryConstants.EQUAL);
			DataObject mailDO = getOutgoingEWSServerDetails().getDataObject("OutgoingEWSServer", isEnabledCriteria);
			if (mailDO != null && !mailDO.isEmpty()) {
				JSONObject innerJSON = new JSONObject();
				String senderName = (String) mailDO.getFirstValue("OutgoingEWSServer", "SENDERNAME");
				innerJSON.put("name", senderName == null ? JSONObject.NULL : senderName);
				innerJSON.put("email", mailDO.getFirstValue("OutgoingEWSServer", "FROMEMAILID"));
				resultJSON.put("outgoing_address", innerJSON);
				return resultJSON;
			}
		} else {
			Criteria isEnabledCriteria = new Criteria(new Column("OutgoingMailServer","ISENABLED"), true, QueryConstants.EQUAL);
			DataObject mailDO = getOutgoingMailServerDetails().getDataObject("OutgoingMailServer", isEnabledCriteria);
			if (mailDO != null && !mailDO.isEmpty()) {
				Criteria serverIdCriteria = new Criteria(new Column("OutgoingMailAliases","SERVERID"), mailDO.getFirstValue("OutgoingMailServer", "SERVERID"), QueryConstants.EQUAL);
				DataObject aliasesDO = getOutgoingMailAliases().getDataObject("OutgoingMailAliases",serverIdCriteria);
				if(aliasesDO != null && !aliasesDO.isEmpty()) {
					JSONObject innerJSON = new JSONObject();
					String senderName = (String) aliasesDO.getFirstValue("OutgoingMailAliases", "SENDERNAME");
					innerJSON.put("name", senderName == null ? JSONObject.NULL : senderName);
					innerJSON.put("email", aliasesDO.getFirstValue("OutgoingMailAliases", "FROMEMAILID"));
					resultJSON.put("outgoing_address", innerJSON);
					return resultJSON;
				}
			}
		}
		return resultJSON;
	}

	private static Row getRowForAuthType(DataObject dataObject, String tableName, String authTypeColName, MailAuthType authType) throws Exception {
		Criteria authTypeCriteria = new Criteria(Column.getColumn(tableName, authTypeColName), MailAuthType.getId(authType), QueryConstants.EQUAL);
		Row row = dataObject.getDataObject(tableName, authTypeCriteria).getRow(tableName);
		if(row == null){
			throw new NullPointerException("No row found in " + tableName + " for authType: " + authType.getValue());
		}
		return row;
	}

	public static Row getMailServerRow(boolean isIncoming, String mailType, MailAuthType authType, Long accountId) throws Exception {
		Row row = null;
		if (isIncoming) {
			if ("javamail".equalsIgnoreCase(mailType)) {
				row = MailUtilities.getRowForAuthType(MailUtilities.getInstance().getIncomingMailServerDetails(), "IncomingMailServer", "AUTHTYPEID", authType);
			} else if ("ews".equalsIgnoreCase(mailType)) {
				row = MailUtilities.getRowForAuthType(MailUtilities.getInstance().getIncomingEWSServerDetails(), "IncomingEWSServer", "AUTHTYPEID", authType);
			}
		} else {
			if ("javamail".equalsIgnoreCase(mailType)) {
				row = MailUtilities.getRowForAuthType(MailUtilities.getInstance().getOutgoingMailServerDetails(accountId), "OutgoingMailServer", "AUTHTYPEID", authType);
			} else if ("ews".equalsIgnoreCase(mailType)) {
				row = MailUtilities.getRowForAuthType(MailUtilities.getInstance().getOutgoingEWSServerDetails(accountId), "OutgoingEWSServer", "AUTHTYPEID", authType);
			}
		}
		return row;
	}

	public static boolean isProxyEnabled(boolean isIncoming, String mailType, MailAuthType authType) throws Exception {
		Row mailServerRow = getMailServerRow(isIncoming, mailType, authType, null);
		String columnName = null;
		if (isIncoming) {
			if ("javamail".equalsIgnoreCase(mailType)) {
				columnName = "PROXYID";
			} else if ("ews".equalsIgnoreCase(mailType)) {
				columnName = "PROXYID";
			}
		} else {
			if ("javamail".equalsIgnoreCase(mailType)) {
				columnName = "PROXYID";
			} else if ("ews".equalsIgnoreCase(mailType)) {
				columnName = "PROXYID";
			}
		}
		return (columnName != null) && (mailServerRow.get(columnName) != null);
	}

	public static Proxy getProxy(boolean isIncoming, String mailType, MailAuthType authType) throws Exception {
		if (!isProxyEnabled(isIncoming, mailType, authType)){
			logger.log(Level.INFO,"Proxy not enabled for "+mailType+". isIncoming: "+isIncoming);
			return null;
		}
		final HashMap<String,String> proxyMap = HttpClientUtil.fetchProxyDetails();
		if(!proxyMap.get("proxyUsername").isEmpty() && !proxyMap.get("proxyPassword").isEmpty()) {
			logger.log(Level.INFO,"Setting username and password for proxy");
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(proxyMap.get("proxyUsername"), proxyMap.get("proxyPassword").toCharArray());
				}
			});
		}
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyMap.get("proxyHost"), Integer.parseInt(proxyMap.get("proxyPort"))));
	}

	public void moveMails(Folder source, Folder target, Message[] msgs) throws Exception {
		source.copyMessages(msgs, target);
		source.setFlags(msgs, new Flags(Flags.Flag.DELETED), true);
		source.expunge();
	}

	public void moveMails(microsoft.exchange.webservices.data.core.service.folder.Folder target, Item[] msgs) throws Exception {
		FolderId folderId = target.getId();
		for(Item em: msgs) {
			em.move(folderId);
		}
	}

	public boolean isSystemErrorNotificationConfigured() {
		logger.log(Level.INFO, "Inside isSystemErrorNotificationConfigured");
		try {
			return "on".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("EmailSystemError","SystemErrorNotification"));
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.INFO, "Going to return false");
			return false;
		}
	}

	public DataObject getMailConfigCache() throws Exception {
		DataObject mailConfigDO = (DataObject) CacheUtil.getFromCache("MAIL_CONFIG_DO");
		if(mailConfigDO == null){
			mailConfigDO = DataAccessUtil.getInstance().get("MAILCONFIG", (Criteria)null);
			ArrayList<String> tableNames = new ArrayList<>(Collections.singletonList("MAILCONFIG"));
			CacheUtil.addToCache("MAIL_CONFIG_DO", mailConfigDO, tableNames);
		}
		return mailConfigDO;
	}

	public String getMailConfigValue(String category, String parameter) {
		try {
			return getMailConfigRow(category, parameter).getString("PARAMVALUE");
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Row getMailConfigRow(String category, String parameter) throws Exception {
		Criteria c = null;
		if(!MailUtilities.isNullOrEmptyString(category)) {
			c = new Criteria(new Column("MAILCONFIG","CATEGORY"), category, QueryConstants.EQUAL, false); //No I18N
		}
		if(!MailUtilities.isNullOrEmptyString(parameter)) {
			Criteria p = new Criteria(new Column("MAILCONFIG","PARAMETER"), parameter, QueryConstants.EQUAL, false); //No I18N
			c = (c == null) ? p : c.and(p);
		}
		return getMailConfigCache().getRow("MAILCONFIG", c);
	}

	public String sanitizeContent(String content) {
		try {
			content = content.replaceAll("\u0003", "");
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return content;
	}

	public void logSendingError(OutgoingMail mail, ServiceDeskException ex) {
		try {
			StringBuilder maildetails=new StringBuilder();
			maildetails.append("An error occurred while sending mail. ");
			maildetails.append("Mail Details : \n\nTo address : ").append(mail.toAddress).append("\nCc address : ").append(mail.ccAddress).append("\nSubject : ").append(mail.title);
			if(mail.module!=null) {
				maildetails.append("\nModule : ").append(mail.module);
			}
			maildetails.append("\nSystemNotification : ").append(mail.systemNotification);
			String exceptionMessage = ex.getMessage()+"\n\n";
			Throwable cause = ex.getCause();
			if(cause!=null) {
				exceptionMessage = exceptionMessage+ ("Exception trace : \n\n"+getRootCauseAsString((Exception)cause));
			}
			ServiceDeskUtil.getInstance().populateSystemLog("MAIL_SENDING", null, maildetails.toString(), exceptionMessage, 1, 4);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public String getRootCauseAsString(Exception me) {
		StringWriter sw = new StringWriter();
		try {
			if(me != null) {
				if(ServiceDeskUtil.getInstance().isAssetBuild() || !Class.forName("com.calvodex.servicedesk.mailutils.MailException").isInstance(me) || me.getCause() != null) {
					me.printStackTrace(new PrintWriter(sw));
				} else {
					sw.append("");
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return sw.toString();
	}

	public void updateSenderNameInOutgoingMailServer(Long serverId, String senderName, boolean forEWS) throws Exception {
		String tableName = forEWS ? "OutgoingEWSServer" : "OutgoingMailAliases";
		String criteriaColumn = forEWS ? "ID" : "SERVERID";
		String columnToBeUpdated = "SENDERNAME";
		UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
		Criteria crit = new Criteria(Column.getColumn(tableName, criteriaColumn), serverId, QueryConstants.EQUAL);
		uql.setCriteria(crit);
		uql.setUpdateColumn(columnToBeUpdated, senderName);
		ResourcesUtil.getInstance().update(uql);
	}
}
