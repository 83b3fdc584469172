/*
 * Declares, as a Java interface, the contract through which callers reach account, site,
 * technician, requester, notification, sign-in and project lookups, plus a set of shared
 * constants. Nothing here holds state or fixes a call order: each method's behaviour comes from
 * whatever class implements the interface, and callers depend only on these signatures. Most
 * methods declare throws Exception, so callers must catch or pass on a checked exception. The few
 * that declare nothing cannot throw checked exceptions from any implementation. Several methods
 * use raw collection types, so callers cast elements themselves.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.w3c.dom.Document;

public interface MSPDeskUtilStub {
    /**
     * Interface fields are implicitly public, static and final, and these strings are compile-time
     * constants. Their values are copied into calling classes when those are compiled, so a change
     * here reaches a caller only after that caller is recompiled.
     */
    String ASSOCIATE = "associate";
    String DISSOCIATE = "dissociate";
    String BULK_ASSOCIATE = "bulkassociate";
    String BULK_DISSOCIATE = "bulkdissociate";
    String GLOBAL_ASSOCIATE = "globalassociate";
    
    String SDCHANGEMANAGER = "SDChangeManager";
    
    /**
     * The three levels are distinct ints declared from highest value to lowest (3, 2, 1), so code
     * can test them by equality or compare them numerically. As with the strings above, callers
     * hold inlined copies.
     */
    int SDADMIN = 3;
    int SDACCOUNTADMIN = 2;
    int SDSITEADMIN = 1;

    /**
     * These are plain int codes rather than enum values, so the compiler accepts any int where one
     * is expected. The three values differ, which keeps a switch over them compilable, since
     * duplicate case labels are a compile error. Any new code must take an unused value.
     */
    int POCCRIT = 200;
    int ACC_ADD_CRIT = 201;
    int ACCOUNTMANAGERCRIT = 301;

    public DataObject getEnabledCategories(Long accID,boolean filterApp) throws Exception;
    /**
     * Returns a raw ArrayList, so the compiler does not check its element type and callers must
     * cast each element they read.
     */
    public ArrayList getAccountsForItem(String tableName, String itemType, String reln, String joinType) throws Exception;

    public boolean showMSPProblems() throws Exception;
    public void changeSite(String fromSite, String toSite) throws Exception;
    public void moveDependencies(Long fromSite, Long toSite, Long userId) throws Exception;
    public boolean isNotificationEnabled(String mailTablename, Long accountID) throws Exception;
    public void checkLatestVersion(ResourceBundle bundle) throws Exception;
    public Long getAccountIdForRequester(String name) throws Exception;
    public Long getParentWOID(Long accountID) throws Exception;
    public Long getWOAccountId(Long accountID) throws Exception;
    /**
     * The plural form takes a Collection of sites and a flag, and the singular form takes one
     * Long. Both return a raw Map, so key and value types are fixed only by the implementation and
     * callers cast on read.
     */
    public Map getTechniciansForSites(Collection sites, boolean includeHeadTech) throws Exception;
    public Map getTechniciansForSite(Long site) throws Exception;
    public Long getAccountIdForEmailAddress(String name) throws Exception;
    public Long getAccountIdForEmailAddresses(String name) throws Exception;
    /**
     * One of the few members with no throws clause, so an implementation cannot raise a checked
     * exception here and must handle failures internally or use unchecked exceptions.
     */
    public Map sortMapByValue(Map usersMap);

    public Long getAccountForDomain(Long domainID) throws Exception;
    public Long getAccountForCAB(Long cabID) throws Exception;
    public DataObject getAccountActiveUsers(Long accID) throws Exception;
    public Map getUserSites(Long loginID) throws Exception;
    public Long getUserIdForUserNameSite(Long siteID, String userName, Long siteId) throws Exception;

    /**
     * Overloads with and without a siteId; Java picks the form by argument count and static type.
     * Passing a Long variable as the second argument selects the two-argument form even when its
     * value is null.
     */
    public Map getTechsWithRole(String role) throws Exception;

    public Map getTechsWithRole(String role, Long siteId) throws Exception;
    public Map getTechsWithImpliedRole(String role) throws Exception;
    public Map getTechsWithImpliedRole(String role, Long siteId) throws Exception;
    public Map getViewAllTechs() throws Exception;
    public Map getViewAllTechs(Long siteId) throws Exception;
    public String getSiteFromXML(Document input) throws Exception;
    public Hashtable getLoginCookies(Long userID);
    public Long getAssetAccountID(Long resID) throws Exception;
    public String getAccountName(Long accID) throws Exception;

    public boolean hasPermissionToAssociateContract() throws Exception;
    public Long getAccountIdFromQueueMail(String mailID) throws Exception;

    public void backUpIntegrations(boolean isEMPCall) throws Exception;
    public void restoreIntegrations(boolean isEMPCall) throws Exception;
    public void updateMEIntegrationConfiguration(String key, String value) throws Exception;
    public Criteria getSitesRestrictionCriteriaForResources(String resTableName) throws Exception;
    
    public Criteria getShareAssetCriteria(Long accountId,String view) throws Exception;
    /**
     * The asset and user ids arrive as Object arrays, so the compiler does not check their element
     * types. Only the result is typed, as a Vector of Long.
     */
    public Vector<Long> getSharedAssets(Long accountId,Object[] assetId,Object[] userId) throws Exception;
    public Long getAgreementAccount(Long agreementId) throws Exception;
    public Map getAgreementSites(Long agreementId) throws Exception;
    /**
     * These three overloads are chosen at compile time by argument types. A call whose only
     * argument is a bare null literal matches both the Long and the String form and fails to
     * compile as ambiguous, so such a call needs a cast.
     */
    public HashMap getMSPSenderInfo(Long agreementId) throws Exception;
    public HashMap getMSPSenderInfo(String emailAddress) throws Exception;
    public HashMap getMSPSenderInfo(String accountName, String email) throws Exception;
    public boolean showRecentItems() throws Exception;
    public DataObject getNotDeletedSites(String[] siteNamesArr) throws Exception;
    /**
     * Takes and returns primitive long. Passing a null Long unboxes and throws
     * NullPointerException before the implementation is reached, and the result can never be null.
     */
    public long getUnassignedDepartmentForSite(long siteId) throws Exception;
    public boolean hasImpliedRole(Long userID, String impRole) throws Exception;
    public Long getSiteForWorkOrder(Long workorderID) throws Exception;
    public String getAccountURLForLoginName(String loginName, String ACCOUNTS_URL) throws Exception;
    public LinkedHashMap getQueuesForSite(Long siteID) throws Exception;
    public boolean checkSecondaryReqEmail(Long accountId,String[] emailIds)throws Exception;
    public String getNotificationContent(String mailTablename, Column column, Long accountID) throws Exception;
    public Long getAccountIdForLoginName(String loginNameStr, String loginDomainStr) throws Exception ;
    public boolean overrideUserSite() throws Exception ;
    public Map<String, Long> getLoginNamesVsUserIdsForAccount(Long accountId)throws Exception;
    public LinkedHashMap<Long,String> getTechPeers(Long userID, Long siteID)throws Exception ;
    public boolean isFirstRespChecked(String taskId) throws Exception ;
    public List<Long> getTechReferSites(Long userId, int type) throws Exception;
    public List<Long> getTechAccountReferSites(Long userId, int type) throws Exception;
    public Long getPOAccountId(Long qId) throws Exception;
    public DataObject getMSPUserDO(DataObject userDO) throws Exception;
    /**
     * Mixes a primitive long accId with a boxed Long entryId, so only entryId can carry null. A
     * null Long passed for accId throws NullPointerException on unboxing.
     */
    public boolean checkZRStaticDO(long accId, String value, String type, String entryCheck, String columnNameList, String tableName, Long entryId) throws Exception;
    public void handleUserSiteMappingForReferSite(Long userId, DataObject accountDO, Long accountID) throws Exception;
    public void handleConfigurationImport(Properties properties) throws Exception;
    public Long getSiteAccountModelTimestamp() throws Exception;
    public List getAllAccountManagers(Long userID, Long accountID) throws Exception;
    public Long getAccountManagersRoleId() throws Exception;
    public Long getPointOfContactRoleId() throws Exception;
    public Criteria getAdLoginDomainsCriteria(Long ownerAccountId, boolean isOwnerOrSubscribed) throws Exception;
    public SelectQueryImpl getSqlToGetAllAdDomains(Long accountId) throws Exception;
    public String getLogoUrl();
    public boolean isChangeSharedToUser(Long changeId, Long userId) throws Exception;
    public ArrayList getAccountsForTemplate(Long sites, String queueId) throws Exception;
    public boolean isMSPRequester(Long resourceId) throws Exception;
	public boolean canSetAccountCookies(HttpServletRequest request)throws Exception;
    /**
     * Adds a column name to the single-argument isMSPRequester. A call with one Long argument
     * always resolves to the other form.
     */
    public boolean isMSPRequester(Long resId, String columnName) throws Exception;
	public void modifyGetAllUserJson(DataObject userDO,Row accRow,List<String> columnNames, HashMap jsonMap )throws Exception;
	public boolean isAccInfoIconEnabledForUser(Long userId) throws Exception;
    public boolean isGoogleAnalyticsEnabled();
    public String getOptionName(String optionName);
    public HashMap getSCPPlaceholderMap(HashMap map);
    public org.json.JSONObject getSurveyHeaderDetails(String header) throws Exception;
    public boolean isChangeAccessibletoUser(Long changeId, Long currentLoginId, boolean isShared) throws Exception;
    public boolean canModifyIsBillableWorkLogField() throws Exception;
    public Long getUserIdForOTPLogin(String login) throws Exception;
    /**
     * These login-keyed OTP accessors declare no checked exception, unlike getUserIdForOTPLogin
     * just above. getOTPExpiryTime returns a boxed Long, so assigning it to a long throws
     * NullPointerException if an implementation returns null.
     */
    public String getOTPforLogin(String login);
    public Long getOTPExpiryTime(String login);
    public void removeOTPforLogin(String login);
	public String getDomainNameforLogin(String accountName) throws Exception;
    public boolean isCXPortalAccessible(Long loginId) throws Exception;
    public boolean isLoginEnabledForPortal(Long loginId) throws Exception;
    public Criteria getAccessibleProjectsCriteria(Long loginID, String userType) throws Exception;
    public boolean checkAccessForViewAllProjects() throws Exception;
    public void modifyProjectScopeSQL(SelectQuery sQuery, String aliasName) throws Exception;
    public Criteria getAllowedProjectMembersCriteria(Long loginId) throws Exception;
    public Criteria getAllowedProjectTemplateMembersCriteria(Long loginId) throws Exception;
    public void autoEnrollForEmailVerification() throws Exception;
    public String getUserEnrolledSecondFactor(String loginId, String domainKey);
    public boolean isTFA_ApplicableforUser(Long userId) throws Exception;
    public boolean isTFA_SecondFactorModeEnabled(String value) throws Exception;
    public boolean isDefaultCABFeatureEnabled();
    public boolean validateChangeAccountAndCAB(Long accountId, Long cabId) throws Exception;
    public boolean isEligibleUserForAccountCAB(Long accountId, Long cabId) throws Exception;
    /**
     * Lacks the public modifier but is still public, since interface methods are implicitly
     * public. Implementing classes must therefore declare it public.
     */
    void updateSDPAppObj(JSONObject appObj, Long ownerAccountID, HttpServletRequest request) throws Exception;
    public List getDepartmentIDsForAccounts(Long[] acccountIdArray)throws Exception;
    public boolean checkproblemincidentaccountrestriction(Long accId, Long meuserid) throws Exception;
    public boolean checkproblemchangeaccountrestriction(Long accId, Long meuserid) throws Exception;
    public void automationbundleLicenseChange() throws Exception;
    public boolean hasPermissionToViewAssociatedBillingContract() throws Exception;
    public void modifyOrgAddressSQL(SelectQuery sQuery) throws Exception;
    public Criteria getVendorAccountInformation(Criteria vendorCriteria)throws Exception;
    /**
     * Returns a boxed Boolean, so using the result directly as an if condition throws
     * NullPointerException whenever an implementation returns null.
     */
    public Boolean getGeneralTaskAccountMandatory() throws Exception;
    public String[] validateChangeIncidentsAccountRestriction(Long changeId, String[] incidentIds)throws Exception;
    public boolean showMSPRequestsForChangeAssociation() throws Exception;
    public boolean isOutgoingConfigured(Long ownerAccountId) throws Exception;
    public Long getAccountIdForEntityId(String modulename, Long entityId) throws Exception;
}
