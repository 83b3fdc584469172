/*
 * Picks one fixed set of on/off feature switches for the running edition and reports some of them
 * as JSON. A static block runs once, when the class is first loaded. It asks ServiceDeskUtil which
 * of three cases applies: isMSPOrSCP with isMSPLicense, isMSPOrSCP without it, or neither. It then
 * writes a value into each public static boolean. Other code reads these fields directly, and
 * getFeaturesStatus copies a subset of their values into a JSONObject under its own key names.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All real state lives in static fields, so every instance sees the same values. Because the
 * fields are public and not final, any caller can change a flag at runtime, and later reads and
 * later getFeaturesStatus calls will see the change.
 */
public class FeatureConfigurator {
	private static final Logger LOGGER = Logger.getLogger(FeatureConfigurator.class.getName());

	/**
	 * Holds the instance that getInstance creates on its first call; it stays null until then and
	 * is never reset.
	 */
	private static FeatureConfigurator featureConfigurator = null;

	/**
	 * Every flag starts at the Java default of false, and the static block below overwrites it. In
	 * the isMSPOrSCP case this one is false under both licence branches. It is true only when
	 * isMSPOrSCP is false.
	 */
	public static boolean IS_FEATURE1_ENABLED = false;
	/**
	 * Set false explicitly in the isMSPOrSCP case and true otherwise; getFeaturesStatus does not
	 * export it.
	 */
	public static boolean IS_FEATURE2_ENABLED = false;
	/**
	 * True in all three cases, and exported under the key incident_template_status.
	 */
	public static boolean IS_INCIDENT_STATUS_ENABLED = false;
	/**
	 * True in all three cases. In the isMSPOrSCP case it is assigned inside both licence branches
	 * rather than once before them.
	 */
	public static boolean IS_INCIDENT_COPY_ENABLED = false;
	public static boolean IS_CUSTOMIZE_CATALOG_LAYOUT = false;
	public static boolean IS_CUSTOMIZE_DESCRIPTION_HEIGHT = false;
	public static boolean IS_RESIZE_MULTILINE_FIELD = false;
	public static boolean IS_HIDE_OBO_IN_FAFR = false;
	public static boolean IS_CHECKLIST_ENABLED = false;
	public static boolean IS_REQUEST_PROPS_IN_TASK_ENABLED = false;
	public static boolean IS_BACKUP_APPROVER_ENABLED = false;
    public static boolean IS_RESOURCE_MANAGEMENT_ENABLED = false;
    public static boolean IS_ADVANCED_ANALYTICS_ENABLED = false;
    public static boolean IS_TIMEELAPSED_REPORTS_ENABLED = false;
    public static boolean IS_REQUEST_REPORTS_ENHANCEMENT_ENABLED = false;
    public static boolean IS_SGT_REPORTS_ENABLED = false;
    public static boolean IS_SSO_ENABLED = false;
    /**
     * False in the isMSPOrSCP case and true otherwise. getFeaturesStatus exports it under the
     * upper-case key IS_SITE_GROUP_BROADCAST_ENABLED, and JSON keys are case-sensitive.
     */
    public static boolean IS_SITE_GROUP_BROADCAST_ENABLED = false;
    /**
     * This is the one flag where each case gives a different answer from the one before it. With
     * isMSPOrSCP and isMSPLicense both true it is false. With isMSPOrSCP true and isMSPLicense
     * false it is true. With isMSPOrSCP false it is true again.
     */
    public static boolean IS_SCCM_SCAN_FROM_UI_ENABLED = false;
    public static boolean IS_SAML_ENABLED = false;
    public static boolean IS_AUTO_ASSET_STATE_CHANGE_ENABLED = false;
    public static boolean IS_OLA_REPORTS_ENABLED = false;
    public static boolean IS_CI_GLOBAL_SEARCH_ENABLED = false;
    public static boolean IS_GLOBAL_SEARCH_ENABLED = false;
    public static boolean IS_UNKNOWN_ASSETS_SKIPPABLE = false;
    /**
     * True under both licence branches of the isMSPOrSCP case, but false when isMSPOrSCP is false,
     * the reverse of most flags.
     */
    public static boolean IS_PASSWORD_POLICY_ENABLED = false;
    public static boolean IS_ATTACHMENT_PROCESSING_CONFIGURABLE = false;
    public static boolean IS_EMAIL_PROXY_OPTION_ENABLED = false;
    /**
     * False in the isMSPOrSCP case and true otherwise; not part of the JSON that getFeaturesStatus
     * builds.
     */
    public static boolean IS_OP_TO_OD_MIGRATION_ENABLED = false;
    public static boolean IS_DOMAIN_DROPDOWN_CONFIGURABLE = false;
    /**
     * True with isMSPLicense, false without it inside the isMSPOrSCP case, and true when
     * isMSPOrSCP is false.
     */
    public static boolean IS_CMDB_V3_API_ENABLED = false;
    /**
     * True in the isMSPOrSCP case and false otherwise. It is exported as
     * is_zoho_assist_visible_in_ui.
     */
    public static boolean IS_ZOHO_ASSIST_VISIBLE_IN_UI = false;
    /**
     * This flag and the one on the next line are both true in the isMSPOrSCP case and false
     * otherwise. Neither is exported by getFeaturesStatus.
     */
    public static boolean IS_OUTLOOKOFFICE_VISIBLE_IN_UI = false;
    public static boolean IS_MSCALENDAR_VISIBLE_IN_UI = false;
    /**
     * False in the isMSPOrSCP case and true otherwise, the opposite of the two flags just above
     * it.
     */
    public static boolean IS_KEYMANAGERPLUS_VISIBLE_IN_UI = false;
    public static boolean IS_SITE24_VISIBLE_IN_UI = false;
    public static boolean IS_MICROSOFTTEAMS_VISIBLE_IN_UI = false;
    public static boolean IS_ZOOM_VISIBLE_IN_UI = false;
    public static boolean IS_COOKIE_POLICY_ENABLED = false;
    public static boolean IS_OPMANAGER_TECHNICIAN_MENU_ENABLED = false;
    public static boolean IS_PASSWORDMANAGERPRO_TECHNICIAN_MENU_ENABLED = false;
    public static boolean IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE=false;
    public static boolean IS_EWS_SOFT_DELETE_ENABLED=false;
    /**
     * True only when isMSPOrSCP is true and isMSPLicense is false; false in the other two cases.
     */
    public static boolean IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS=false;
    public static boolean IS_MY_ASSETS_WIDGET_ENABLED=false;
    /**
     * Exported under the shorter key is_helpcard_enabled. It is true with isMSPLicense, false
     * without it, and true when isMSPOrSCP is false.
     */
    public static boolean IS_HELPCARD_VISIBLE_IN_UI=false;
    public static boolean IS_MOBILE_PUSH_NOTIFICATION_ENABLED=false;
    public static boolean IS_SCANNED_XML_ENABLED = false;
    public static boolean IS_ASSET_AUTO_SITE_ENABLED = false;
    public static boolean IS_SOFTWARE_RECONCILE_ENABLED = false;
    /**
     * False in the isMSPOrSCP case and true otherwise; read only by code outside this class, since
     * getFeaturesStatus does not include it.
     */
    public static boolean IS_REDIS_CACHE_ENABLED = false;
    public static boolean IS_ADSSP_INTEGRATION_ENABLED = false;
    public static boolean IS_PRODUCT_IMAGES_ENABLED = false;
    public static boolean IS_SOFTWARE_IMAGES_ENABLED = false;
    public static boolean IS_JIRA_VISIBLE_IN_UI = false;
    public static boolean IS_ZOOM_INTEGRATION_ENABLED = false;
    public static boolean IS_LIVE_CHAT_ENABLED = false;
    /**
     * Exported under the upper-case key IS_SAML_ADDITIONAL_CLAIM_ENABLED. It is false only when
     * isMSPOrSCP is true and isMSPLicense is false.
     */
    public static boolean IS_SAML_ADDITIONAL_CLAIM_ENABLED = false;
	// API related vars
	public static boolean IS_TAA_ONLINE_TECHS_ENABLED = false;
	public static boolean IS_APIKEY_GEN_OPTION_ENABLED = false;
	public static boolean IS_OLA_ENABLED = false;
	public static boolean IS_USER_GROUPS_ENABLED_IN_CHAT = false;
	/**
	 * Set true with isMSPLicense, false without it, and true when isMSPOrSCP is false. It is not
	 * exported.
	 */
	public static boolean IS_CUSTOM_MOBILE_APP_ENABLED = false;
	public static boolean IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT = false;
	public static boolean IS_EXTERNAL_CHAT_ENABLED = false;
	/**
	 * True in all three cases. getFeaturesStatus does not read this field: its
	 * is_global_fafr_enabled entry comes from ServiceDeskUtil.getInstance().isGlobalFAFREnabled()
	 * instead, so changing this field does not change that JSON value.
	 */
	public static boolean IS_GLOBAL_FAFR_ENABLED = false;
	public static boolean IS_ZIA_ENABLED = false;
	public static boolean IS_FORM_COLOR_CUSTOMIZATION_ENABLED = false;
	public static boolean IS_CRIT_COST_FIELDS_IN_CT_ENABLED = false;
	public static boolean IS_TECH_REPLY_TEMPLATE_ENABLED = false;
	public static boolean IS_ACTIVE_INACTIVE_TEMPLATE_FILTER_ENABLED = false;
	public static boolean IS_ADD_TASKS_AFTER_APPROVAL_ENABLED = false;
	public static boolean IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED = false;
	// Account related vars
	public static boolean IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = false;
	public static boolean IS_ACCOUNT_INACTIVE_ENABLED = false;
	public static boolean IS_ACCOUNT_BULK_EDIT_ENABLED = false;
	public static boolean IS_ACCOUNT_ROLE_ENABLED = false;
	public static boolean IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = false;
	/**
	 * Unlike the five account flags above, this one is true only with isMSPLicense, and false in
	 * the other two cases.
	 */
	public static boolean IS_ACCOUNT_CI_ADDITIONAL_ENABLED = false;
	/**
	 * False in all three cases.
	 */
	public static boolean IS_TOPICGROUPS_ENABLED = false;
	/**
	 * False in all three cases. getFeaturesStatus adds it only when isMSPOrSCP is true at the time
	 * of the call.
	 */
	public static boolean IS_REQUESTERS_ADVISORY_ENABLED = false;
	// others
    public static boolean IS_TECH_ASSIGN_NOTES_ENABLED = false;
    public static boolean IS_UNIFIED_REQUEST_LIST_VIEW_ENABLED = false;
    public static boolean IS_LINK_REQUEST_EXTRA_INFO_ENABLED = false;
    /**
     * True with isMSPLicense, false without it, and true when isMSPOrSCP is false; exported as
     * show_requester_pending_request_count.
     */
    public static boolean SHOW_REQUESTER_PENDING_REQUEST_COUNT = false;
    // Combined View
    public static boolean IS_COMBINED_VIEW_ENABLED = false;
	/**
	 * False in the isMSPOrSCP case and true otherwise; not exported.
	 */
	public static boolean IS_SERVLETAPI_ENABLED = false;
	public static boolean IS_PAGE_SCRIPT_ENABLED = false;
	
	//Template - Resource
	public static boolean IS_RESOURCE_IMAGES_ENABLED = false;
	public static boolean IS_REQUEST_AUTO_APPROVAL_ENABLED = false;
	/**
	 * True only when isMSPOrSCP is true and isMSPLicense is false; false in the other two cases.
	 */
	public static boolean IS_OTP_LOGIN_ENABLED = false;
	/**
	 * Follows the same pattern as the OTP flag above: true only without isMSPLicense inside the
	 * isMSPOrSCP case.
	 */
	public static boolean IS_SALESREP_ENABLED = false;
	/**
	 * Set by the outer test alone: true in the isMSPOrSCP case, false otherwise, whatever the
	 * licence.
	 */
	public static boolean IS_SALES_REP_GLOBAL = false;
	public static boolean IS_REQUEST_WIDGETS_ENABLED = false;
	public static boolean IS_REQUEST_DATA_DELETION_ENABLED = false;
	public static boolean IS_WORKLOG_SORT_ENABLED = false;
	public static boolean IS_DEFAULT_WIDGET_FOR_TECH_ENABLED = false;
	public static boolean IS_TRASH_REQ_DELETION_TIME_LIMIT_ENABLED = false;
	/**
	 * False in the isMSPOrSCP case and true otherwise; not exported.
	 */
	public static boolean IS_RECOMMENDED_TEMPLATE_ENABLED = false;
	public static boolean IS_CANCEL_REQUEST_ENABLED = false;
	
	//Feature
	public static boolean IS_DELUGE_SCRIPT_ENABLED = false;
	public static boolean IS_REQUEST_KANBAN_VIEW_ENABLED = false;
	public static boolean IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED =false;
	//Guided Tour
	public static boolean IS_SERVICECATALOG_GUIDEDTOUR_ENABLED = false;
	
	//Trigger
	public static boolean IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED = false;
	/**
	 * This flag and the next one are true with isMSPLicense, false without it, and true when
	 * isMSPOrSCP is false.
	 */
	public static boolean IS_PROJECT_CUSTOM_TRIGGER_ENABLED = false;
	public static boolean IS_PROJECT_CUSTOM_FUNCTION_ENABLED = false;
	
	//PM
	public static boolean IS_CHANGE_CUSTOM_FUNCTION_ENABLED = false;
	public static boolean IS_PROJECT_CSV_IMPORT_ENABLED = false;
	
	//PM advanced
	public static boolean IS_RELEASE_MODULE_ENABLED = false;
	//DC
	public static boolean IS_DC_BUNDLED = false;
	public static boolean IS_AUTO_ASSIGN_ACCOUNT_ENABLED = false;
	/**
	 * True in the isMSPOrSCP case and false otherwise. Because it is exported only when isMSPOrSCP
	 * is true, the JSON never carries it as false in the usual case.
	 */
	public static boolean IS_WORKLOG_COUNT_ENABLED = false;
	public static boolean IS_SELF_MONITORING_SERVICE_ENABLED = false;
	public static boolean IS_SGT_BASED_REPORTS_ENABLED = false;
	public static boolean IS_ASSET_REPLENISHMENT_ENABLED = false;
	public static boolean IS_WEB_REMOTE_ENABLED = false;
	/**
	 * True in the isMSPOrSCP case and false otherwise; exported as
	 * is_unapproved_requester_enabled.
	 */
	public static boolean IS_UNAPPROVED_REQUESTER_ENABLED = false;
	/**
	 * True only when isMSPOrSCP is true and isMSPLicense is false; false in the other two cases.
	 */
	public static boolean IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = false;	// Show RequestAdditionalFields and RequestCustomFields while searching Additional Fields in SLA & Escalation.
	public static boolean IS_CHAT_PUSH_NOTIFICATION_ENABLED = false;
	/**
	 * True in the isMSPOrSCP case and false otherwise; not exported.
	 */
	public static boolean IS_BCC_ENABLED = false;
	/**
	 * False in the isMSPOrSCP case and true otherwise; not exported.
	 */
	public static boolean IS_SOLUTION_NON_LOGIN_BANNER_ENABLED = false;

    static {
    	// Runs once per class loader, on first use of the class, so later changes in what
    	// ServiceDeskUtil reports do not reset these fields. If isMSPOrSCP or isMSPLicense throws
    	// here, Java fails the class initialization, and the class cannot be used afterwards.
    	if (ServiceDeskUtil.isMSPOrSCP()) {
    		IS_FEATURE2_ENABLED = false;
    		IS_INCIDENT_STATUS_ENABLED = true;
    		IS_CUSTOMIZE_CATALOG_LAYOUT = true;
    		IS_CUSTOMIZE_DESCRIPTION_HEIGHT = true;
    		IS_RESIZE_MULTILINE_FIELD = true;
    		IS_HIDE_OBO_IN_FAFR = true;
    		IS_CHECKLIST_ENABLED = true;
    		IS_REQUEST_PROPS_IN_TASK_ENABLED = true;
    		// Some flags in this block are assigned false, the value they already hold. The
    		// explicit assignment keeps every case's choice visible side by side with the other
    		// branches.
    		IS_SITE_GROUP_BROADCAST_ENABLED = false;
    		IS_CI_GLOBAL_SEARCH_ENABLED = true;
    		IS_OLA_REPORTS_ENABLED = true;
    		IS_TIMEELAPSED_REPORTS_ENABLED = true;
    		IS_REQUEST_REPORTS_ENHANCEMENT_ENABLED = true;
    		IS_SGT_REPORTS_ENABLED = false;
    		IS_TECH_ASSIGN_NOTES_ENABLED = true;
    		IS_ATTACHMENT_PROCESSING_CONFIGURABLE = true;
    		IS_OP_TO_OD_MIGRATION_ENABLED = false;
    		IS_TAA_ONLINE_TECHS_ENABLED = true;
    		IS_APIKEY_GEN_OPTION_ENABLED = true;
    		IS_OLA_ENABLED = true;
    		IS_USER_GROUPS_ENABLED_IN_CHAT = false;
    		IS_DOMAIN_DROPDOWN_CONFIGURABLE = true;
    		IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT = false;
    		IS_LINK_REQUEST_EXTRA_INFO_ENABLED = true;
    		IS_EXTERNAL_CHAT_ENABLED = true;
    		IS_SERVLETAPI_ENABLED = false;
    		IS_FORM_COLOR_CUSTOMIZATION_ENABLED = true;
    		IS_ZOHO_ASSIST_VISIBLE_IN_UI = true;
    		IS_ZOOM_VISIBLE_IN_UI = true;
    		IS_ZIA_ENABLED = true;
    		IS_COOKIE_POLICY_ENABLED = true;
    		IS_OPMANAGER_TECHNICIAN_MENU_ENABLED = true;
    		IS_PASSWORDMANAGERPRO_TECHNICIAN_MENU_ENABLED = true;
    		IS_CRIT_COST_FIELDS_IN_CT_ENABLED = true;
    		IS_ACTIVE_INACTIVE_TEMPLATE_FILTER_ENABLED = true;
    		IS_ADD_TASKS_AFTER_APPROVAL_ENABLED = true;
    		IS_TECH_REPLY_TEMPLATE_ENABLED = true;
    		IS_RESOURCE_IMAGES_ENABLED=true;
    		IS_REQUEST_AUTO_APPROVAL_ENABLED=true;
    		IS_SALES_REP_GLOBAL=true;
    		IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED=false;
    		IS_REQUEST_DATA_DELETION_ENABLED = true;
    		IS_WORKLOG_SORT_ENABLED = true;
    		IS_MSCALENDAR_VISIBLE_IN_UI = true;
            IS_KEYMANAGERPLUS_VISIBLE_IN_UI = false;
            IS_SITE24_VISIBLE_IN_UI = true;
            IS_OUTLOOKOFFICE_VISIBLE_IN_UI = true;
            IS_MICROSOFTTEAMS_VISIBLE_IN_UI = true;
    		IS_DEFAULT_WIDGET_FOR_TECH_ENABLED = true;
    		IS_REQUEST_WIDGETS_ENABLED = true;
    		IS_TRASH_REQ_DELETION_TIME_LIMIT_ENABLED = true;
    		IS_RECOMMENDED_TEMPLATE_ENABLED = false;
    		IS_CANCEL_REQUEST_ENABLED = true;
			IS_DELUGE_SCRIPT_ENABLED = true;
			IS_REQUEST_KANBAN_VIEW_ENABLED = true;
			IS_UNIFIED_REQUEST_LIST_VIEW_ENABLED = true;
			IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED = true;
			IS_RESOURCE_MANAGEMENT_ENABLED = true;
			IS_ASSET_AUTO_SITE_ENABLED = false;
			IS_SOFTWARE_RECONCILE_ENABLED = false;
			IS_REDIS_CACHE_ENABLED = false;
			IS_ADSSP_INTEGRATION_ENABLED = false;
			IS_PRODUCT_IMAGES_ENABLED = false;
			IS_SOFTWARE_IMAGES_ENABLED = false;
			IS_SERVICECATALOG_GUIDEDTOUR_ENABLED = false;
			IS_DC_BUNDLED = false;
			IS_LIVE_CHAT_ENABLED = false;
			IS_TOPICGROUPS_ENABLED = false;
			IS_RELEASE_MODULE_ENABLED = false;
			IS_REQUESTERS_ADVISORY_ENABLED = false;
			IS_WORKLOG_COUNT_ENABLED = true;
			IS_SSO_ENABLED = false;
			IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED = false;
			IS_SELF_MONITORING_SERVICE_ENABLED = false;
			IS_SGT_BASED_REPORTS_ENABLED = false;
			IS_ASSET_REPLENISHMENT_ENABLED = false;
			IS_UNAPPROVED_REQUESTER_ENABLED = true;
			IS_COMBINED_VIEW_ENABLED = true;
			IS_CHAT_PUSH_NOTIFICATION_ENABLED=false;
			IS_BCC_ENABLED = true;
			IS_GLOBAL_SEARCH_ENABLED = true;
			IS_SOLUTION_NON_LOGIN_BANNER_ENABLED = false;
			// The licence is checked only inside the isMSPOrSCP case. When isMSPOrSCP is false the
			// result of isMSPLicense is never read, so it cannot affect any flag.
			if (ServiceDeskUtil.isMSPLicense()) {
				IS_FEATURE1_ENABLED = false;
				IS_AUTO_ASSET_STATE_CHANGE_ENABLED = true;
				IS_SCCM_SCAN_FROM_UI_ENABLED = false;
				IS_UNKNOWN_ASSETS_SKIPPABLE = true;
				IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE=true;
				IS_PAGE_SCRIPT_ENABLED= true;
				IS_EWS_SOFT_DELETE_ENABLED=true;
				IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS=false;
				IS_ADVANCED_ANALYTICS_ENABLED = true;
				IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = false;
				IS_ACCOUNT_INACTIVE_ENABLED = false;
				IS_ACCOUNT_BULK_EDIT_ENABLED = false;
				IS_ACCOUNT_ROLE_ENABLED = false;
				IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = false;
				IS_ACCOUNT_CI_ADDITIONAL_ENABLED = true;
				IS_PASSWORD_POLICY_ENABLED = true;
				IS_HELPCARD_VISIBLE_IN_UI = true;
				IS_OTP_LOGIN_ENABLED=false;
				IS_MOBILE_PUSH_NOTIFICATION_ENABLED = true;
				IS_SCANNED_XML_ENABLED = true;
				IS_SALESREP_ENABLED = false;
				IS_INCIDENT_COPY_ENABLED=true;
				IS_GLOBAL_FAFR_ENABLED = true;
                SHOW_REQUESTER_PENDING_REQUEST_COUNT = true;
                IS_EMAIL_PROXY_OPTION_ENABLED = true;
                IS_SAML_ENABLED = true;
                IS_CMDB_V3_API_ENABLED = true;
                IS_JIRA_VISIBLE_IN_UI = true;
                IS_ZOOM_INTEGRATION_ENABLED = false;
                IS_CHANGE_CUSTOM_FUNCTION_ENABLED = true;
                IS_AUTO_ASSIGN_ACCOUNT_ENABLED = false;
                IS_PROJECT_CUSTOM_TRIGGER_ENABLED = true;
                IS_PROJECT_CUSTOM_FUNCTION_ENABLED = true;
                IS_PROJECT_CSV_IMPORT_ENABLED = true;
                IS_WEB_REMOTE_ENABLED=true;
				IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = false;
                IS_MY_ASSETS_WIDGET_ENABLED=true;
				IS_CUSTOM_MOBILE_APP_ENABLED = true;
				IS_SAML_ADDITIONAL_CLAIM_ENABLED = true;
				IS_BACKUP_APPROVER_ENABLED = true;
			} else {
				// Differs from the branch above in these flags: the scan, domain scan, account,
				// OTP and sales rep flags are turned on. The help card, push notification, scanned
				// XML, v3 API and project trigger flags are turned off.
				IS_FEATURE1_ENABLED = false;
				IS_AUTO_ASSET_STATE_CHANGE_ENABLED = true;
				IS_SCCM_SCAN_FROM_UI_ENABLED = true;
				IS_UNKNOWN_ASSETS_SKIPPABLE = true;
				IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE=false;
				IS_PAGE_SCRIPT_ENABLED=true;
				IS_EWS_SOFT_DELETE_ENABLED=true;
				IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS=true;
				IS_ADVANCED_ANALYTICS_ENABLED = true;
				IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = true;
				IS_ACCOUNT_INACTIVE_ENABLED = true;
				IS_ACCOUNT_BULK_EDIT_ENABLED = true;
				IS_ACCOUNT_ROLE_ENABLED = true;
				IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = true;
				IS_ACCOUNT_CI_ADDITIONAL_ENABLED = false;
				IS_PASSWORD_POLICY_ENABLED = true;
				IS_HELPCARD_VISIBLE_IN_UI = false;
				IS_OTP_LOGIN_ENABLED = true;
				IS_MOBILE_PUSH_NOTIFICATION_ENABLED = false;
				IS_SCANNED_XML_ENABLED = false;
				IS_SALESREP_ENABLED = true;
				IS_INCIDENT_COPY_ENABLED=true;
				IS_GLOBAL_FAFR_ENABLED = true;
                SHOW_REQUESTER_PENDING_REQUEST_COUNT = false;
                IS_EMAIL_PROXY_OPTION_ENABLED = true;
                IS_SAML_ENABLED = true;
                IS_CMDB_V3_API_ENABLED = false;
                IS_JIRA_VISIBLE_IN_UI = true;
                IS_ZOOM_INTEGRATION_ENABLED = true;
                IS_CHANGE_CUSTOM_FUNCTION_ENABLED = false;
                IS_AUTO_ASSIGN_ACCOUNT_ENABLED = true;
                IS_PROJECT_CUSTOM_TRIGGER_ENABLED = false;
                IS_PROJECT_CUSTOM_FUNCTION_ENABLED = false;
                IS_PROJECT_CSV_IMPORT_ENABLED = false;
                IS_WEB_REMOTE_ENABLED=false;
				IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = true;
                IS_MY_ASSETS_WIDGET_ENABLED=false;
                IS_CUSTOM_MOBILE_APP_ENABLED = false;
				IS_SAML_ADDITIONAL_CLAIM_ENABLED = false;
				IS_BACKUP_APPROVER_ENABLED = false;
			}
		} else {
			// The case where isMSPOrSCP is false sets nearly every flag true. The exceptions
			// include the account flags, password policy, OTP login and several chat and UI
			// visibility flags, which it sets false.
			IS_FEATURE1_ENABLED = true;
			IS_FEATURE2_ENABLED = true;
			IS_INCIDENT_STATUS_ENABLED = true;
			IS_INCIDENT_COPY_ENABLED=true;
			IS_CUSTOMIZE_CATALOG_LAYOUT = true;
			IS_CUSTOMIZE_DESCRIPTION_HEIGHT = true;
			IS_RESIZE_MULTILINE_FIELD=true;
			IS_HIDE_OBO_IN_FAFR = true;
			IS_CHECKLIST_ENABLED = true;
			IS_REQUEST_PROPS_IN_TASK_ENABLED = true;
			IS_AUTO_ASSET_STATE_CHANGE_ENABLED = true;
			IS_SAML_ENABLED = true;
			IS_SCCM_SCAN_FROM_UI_ENABLED = true;
			IS_BACKUP_APPROVER_ENABLED = true;
			IS_RESOURCE_MANAGEMENT_ENABLED = true;
			IS_ADVANCED_ANALYTICS_ENABLED = true;
 	 		IS_SITE_GROUP_BROADCAST_ENABLED = true;
    		IS_CI_GLOBAL_SEARCH_ENABLED = true;
    		IS_GLOBAL_SEARCH_ENABLED = true;
    		IS_OLA_REPORTS_ENABLED = true;
    		IS_TIMEELAPSED_REPORTS_ENABLED = true;
    		IS_REQUEST_REPORTS_ENHANCEMENT_ENABLED = true;
    		IS_SGT_REPORTS_ENABLED = true;
    		IS_UNKNOWN_ASSETS_SKIPPABLE = true;
    		IS_PASSWORD_POLICY_ENABLED = false;
    		IS_TECH_ASSIGN_NOTES_ENABLED = true;
    		IS_ATTACHMENT_PROCESSING_CONFIGURABLE = true;
    		IS_OP_TO_OD_MIGRATION_ENABLED = true;
    		IS_EMAIL_PROXY_OPTION_ENABLED = true;
    		IS_TAA_ONLINE_TECHS_ENABLED = true;
    		IS_APIKEY_GEN_OPTION_ENABLED = true;
    		IS_OLA_ENABLED = true;
    		IS_USER_GROUPS_ENABLED_IN_CHAT = true;
    		IS_CUSTOM_MOBILE_APP_ENABLED = true;
    		IS_UNIFIED_REQUEST_LIST_VIEW_ENABLED = true;
    		IS_DOMAIN_DROPDOWN_CONFIGURABLE = true;
    		IS_CMDB_V3_API_ENABLED = true;
    		IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT = true;
    		IS_LINK_REQUEST_EXTRA_INFO_ENABLED = true;
    		IS_EXTERNAL_CHAT_ENABLED = true;
    		IS_GLOBAL_FAFR_ENABLED = true;
    		IS_SERVLETAPI_ENABLED = true;
    		IS_FORM_COLOR_CUSTOMIZATION_ENABLED = true;
    		IS_ZOHO_ASSIST_VISIBLE_IN_UI = false;
    		IS_ZOOM_VISIBLE_IN_UI = false;
    		SHOW_REQUESTER_PENDING_REQUEST_COUNT = true;
    		IS_ZIA_ENABLED = true;
    		IS_COOKIE_POLICY_ENABLED = true;
    		IS_OPMANAGER_TECHNICIAN_MENU_ENABLED = true;
    		IS_PASSWORDMANAGERPRO_TECHNICIAN_MENU_ENABLED = true;
    		IS_CRIT_COST_FIELDS_IN_CT_ENABLED = true;
			IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE=true;
			IS_TECH_REPLY_TEMPLATE_ENABLED=true;
			IS_PAGE_SCRIPT_ENABLED=true;
			IS_ACTIVE_INACTIVE_TEMPLATE_FILTER_ENABLED = true;
			IS_EWS_SOFT_DELETE_ENABLED=true;
			IS_WINDOWS_DOMAIN_SCAN_PRESENT_IN_GLOBAL_SETTINGS=false;
			IS_MY_ASSETS_WIDGET_ENABLED=true;
			IS_ACCOUNT_GLOBAL_ATTACHMENTS_ENABLED = false;
			IS_TOPICGROUPS_ENABLED = false;
			IS_REQUESTERS_ADVISORY_ENABLED = false;
			IS_ACCOUNT_INACTIVE_ENABLED = false;
			IS_ACCOUNT_BULK_EDIT_ENABLED = false;
			IS_ACCOUNT_ROLE_ENABLED = false;
			IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = false;
			IS_ACCOUNT_CI_ADDITIONAL_ENABLED = false;
			IS_RESOURCE_IMAGES_ENABLED=true;
			IS_REQUEST_AUTO_APPROVAL_ENABLED=true;
			IS_HELPCARD_VISIBLE_IN_UI = true;
			IS_OTP_LOGIN_ENABLED=false;
			IS_SALESREP_ENABLED = false;
			IS_MOBILE_PUSH_NOTIFICATION_ENABLED = true;
			IS_SCANNED_XML_ENABLED = true;
			IS_ADD_TASKS_AFTER_APPROVAL_ENABLED = true;
			IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED=true;
			IS_REQUEST_WIDGETS_ENABLED = true;
			IS_REQUEST_DATA_DELETION_ENABLED = true;
			IS_WORKLOG_SORT_ENABLED = true;
			IS_SALES_REP_GLOBAL=false;
			IS_MSCALENDAR_VISIBLE_IN_UI = true;
            IS_KEYMANAGERPLUS_VISIBLE_IN_UI = true;
            IS_SITE24_VISIBLE_IN_UI = true;
            IS_OUTLOOKOFFICE_VISIBLE_IN_UI = false;
            IS_MICROSOFTTEAMS_VISIBLE_IN_UI = false;
			IS_DEFAULT_WIDGET_FOR_TECH_ENABLED = true;
			IS_TRASH_REQ_DELETION_TIME_LIMIT_ENABLED = true;
			IS_RECOMMENDED_TEMPLATE_ENABLED = true;
			IS_CANCEL_REQUEST_ENABLED = true;
			IS_DELUGE_SCRIPT_ENABLED = true;
			IS_REQUEST_KANBAN_VIEW_ENABLED = true;
			IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED = true;
			IS_ASSET_AUTO_SITE_ENABLED = true;
			IS_SOFTWARE_RECONCILE_ENABLED = true;
			IS_REDIS_CACHE_ENABLED = true;
			IS_PROJECT_CUSTOM_TRIGGER_ENABLED = true;
			IS_PROJECT_CUSTOM_FUNCTION_ENABLED = true;
			IS_CHANGE_CUSTOM_FUNCTION_ENABLED = true;
			IS_PROJECT_CSV_IMPORT_ENABLED = true;
			IS_ADSSP_INTEGRATION_ENABLED = true;
			IS_PRODUCT_IMAGES_ENABLED = true;
			IS_SOFTWARE_IMAGES_ENABLED = true;
			IS_JIRA_VISIBLE_IN_UI = true;
			IS_ZOOM_INTEGRATION_ENABLED = false;
			IS_SERVICECATALOG_GUIDEDTOUR_ENABLED = true;
			IS_DC_BUNDLED = true;
			IS_LIVE_CHAT_ENABLED = true;
			IS_RELEASE_MODULE_ENABLED = true;
			IS_AUTO_ASSIGN_ACCOUNT_ENABLED = false;
			IS_WORKLOG_COUNT_ENABLED = false;
			IS_SSO_ENABLED = true;
			IS_CHANGE_TEMPLATE_V3_API_ADD_UPDATE_ENABLED = true;
			IS_SELF_MONITORING_SERVICE_ENABLED = true;
			IS_SGT_BASED_REPORTS_ENABLED = true;
			IS_ASSET_REPLENISHMENT_ENABLED = true;
			IS_COMBINED_VIEW_ENABLED = true;
			IS_WEB_REMOTE_ENABLED=true;
			IS_UNAPPROVED_REQUESTER_ENABLED = false;
			IS_REQ_ADD_FIELDS_IN_SLA__ENABLED = false;
			IS_CHAT_PUSH_NOTIFICATION_ENABLED = true;
			IS_BCC_ENABLED = false;
			IS_SOLUTION_NON_LOGIN_BANNER_ENABLED = true;
			IS_SAML_ADDITIONAL_CLAIM_ENABLED = true;
		}
    }

	/**
	 * Holds no state of its own; it exists so that getInstance and other callers can create an
	 * object to call getFeaturesStatus on.
	 */
	public FeatureConfigurator() {
	}

	/**
	 * Creates the instance on the first call and stores it in featureConfigurator; later calls
	 * return that stored object. The check and the assignment are not synchronized. Nothing in the
	 * body throws a checked exception, although the method declares Exception.
	 */
	public static FeatureConfigurator getInstance() throws Exception {
		if (featureConfigurator == null) {
			featureConfigurator = new FeatureConfigurator();
		}
		return featureConfigurator;
	}

	/**
	 * Builds a new JSONObject on every call, mapping fixed key names to the current values of a
	 * subset of the flags. Callers can modify the result without affecting the fields or later
	 * calls. The key names do not follow one style: most are lower-case, some repeat the
	 * upper-case field name, and several differ from the field name. Clients must use the exact
	 * strings written here.
	 */
	public JSONObject getFeaturesStatus() throws Exception {
		JSONObject statusJson = new JSONObject();
        statusJson.put("incident_template_status", IS_INCIDENT_STATUS_ENABLED);
        statusJson.put("incident_template_copy", IS_INCIDENT_COPY_ENABLED);
        // The key is spelled custiomize_catalog_layout, and readers must match that exact spelling
        // to find it.
        statusJson.put("custiomize_catalog_layout", IS_CUSTOMIZE_CATALOG_LAYOUT);
        statusJson.put("customize_description_height", IS_CUSTOMIZE_DESCRIPTION_HEIGHT);
        statusJson.put("resize_multiline_field", IS_RESIZE_MULTILINE_FIELD);
        statusJson.put("hide_obo_in_fafr", IS_HIDE_OBO_IN_FAFR);
        statusJson.put("checklists", IS_CHECKLIST_ENABLED);
        statusJson.put("req_props_in_task_enabled", IS_REQUEST_PROPS_IN_TASK_ENABLED);
        statusJson.put("IS_SITE_GROUP_BROADCAST_ENABLED", IS_SITE_GROUP_BROADCAST_ENABLED);
        statusJson.put("backup_approver", IS_BACKUP_APPROVER_ENABLED);
        statusJson.put("resource_management", IS_RESOURCE_MANAGEMENT_ENABLED);
        statusJson.put("tech_assign_notes_enabled", IS_TECH_ASSIGN_NOTES_ENABLED);
        statusJson.put("ola_report", IS_OLA_REPORTS_ENABLED);
        statusJson.put("taa_online_techs", IS_TAA_ONLINE_TECHS_ENABLED);
        statusJson.put("apikey_gen_option", IS_APIKEY_GEN_OPTION_ENABLED);
        statusJson.put("ola_enabled", IS_OLA_ENABLED);
        statusJson.put("user_groups_in_chat", IS_USER_GROUPS_ENABLED_IN_CHAT);
        statusJson.put("unified_request_list_view_enabled", IS_UNIFIED_REQUEST_LIST_VIEW_ENABLED);
        statusJson.put("IS_DOMAIN_DROPDOWN_CONFIGURABLE", IS_DOMAIN_DROPDOWN_CONFIGURABLE);
        statusJson.put("include_criteria_in_chat", IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT);
        statusJson.put("is_external_chat_enabled", IS_EXTERNAL_CHAT_ENABLED);
        // This value is fetched from ServiceDeskUtil on each call rather than read from
        // IS_GLOBAL_FAFR_ENABLED. Any exception that call raises propagates out through the
        // declared throws Exception.
        statusJson.put("is_global_fafr_enabled", ServiceDeskUtil.getInstance().isGlobalFAFREnabled());
        statusJson.put("show_requester_pending_request_count", SHOW_REQUESTER_PENDING_REQUEST_COUNT);
        statusJson.put("is_form_color_customization_enabled", IS_FORM_COLOR_CUSTOMIZATION_ENABLED);
        statusJson.put("is_zia_enabled", IS_ZIA_ENABLED);
        statusJson.put("is_zoho_assist_visible_in_ui", IS_ZOHO_ASSIST_VISIBLE_IN_UI);
        statusJson.put("is_zoom_visible_in_ui",IS_ZOOM_VISIBLE_IN_UI);
        statusJson.put("is_cookie_policy_enabled", IS_COOKIE_POLICY_ENABLED);
        statusJson.put("is_opmanager_technician_menu_enabled", IS_OPMANAGER_TECHNICIAN_MENU_ENABLED);
        statusJson.put("is_passwordmanagerpro_technician_menu_enabled", IS_PASSWORDMANAGERPRO_TECHNICIAN_MENU_ENABLED);
        statusJson.put("is_portal_usage_video_link_visible", IS_PORTAL_USAGE_VIDEO_LINK_VISIBLE);
        statusJson.put("tech_reply_template", IS_TECH_REPLY_TEMPLATE_ENABLED);
        statusJson.put("is_active_inactive_template_filter_enabled", IS_ACTIVE_INACTIVE_TEMPLATE_FILTER_ENABLED);
		  
        statusJson.put("is_advanced_analytics_enabled", IS_ADVANCED_ANALYTICS_ENABLED);
        statusJson.put("is_resource_images_enabled", IS_RESOURCE_IMAGES_ENABLED);
        statusJson.put("is_request_auto_approval_enabled", IS_REQUEST_AUTO_APPROVAL_ENABLED);
        statusJson.put("is_helpcard_enabled", IS_HELPCARD_VISIBLE_IN_UI);
        statusJson.put("is_add_tasks_after_approval_enabled", IS_ADD_TASKS_AFTER_APPROVAL_ENABLED);
        statusJson.put("is_sms_notification_custom_trigger_enabled",IS_SMS_NOTIFICATION_CUSTOM_TRIGGER_ENABLED);
        statusJson.put("is_deluge_script_enabled",IS_DELUGE_SCRIPT_ENABLED);
        statusJson.put("is_request_kanban_view_enabled",IS_REQUEST_KANBAN_VIEW_ENABLED);
        statusJson.put("is_request_print_and_approval_preview_customization_enabled", IS_REQUEST_PRINT_AND_APPROVAL_PREVIEW_CUSTOMIZATION_ENABLED);
        statusJson.put("is_global_search_enabled", IS_GLOBAL_SEARCH_ENABLED);
        statusJson.put("is_saml_enabled", IS_SAML_ENABLED);
        statusJson.put("is_sc_tour_enabled",IS_SERVICECATALOG_GUIDEDTOUR_ENABLED);
		// Upper-case key, unlike the lower-case is_ keys around it. A client looking up
		// is_live_chat_enabled will not find it.
		statusJson.put("IS_LIVE_CHAT_ENABLED",IS_LIVE_CHAT_ENABLED);
        statusJson.put("cancel_request_enabled",IS_CANCEL_REQUEST_ENABLED);
        // The key says dc_enabled, but the value comes from IS_DC_BUNDLED, which the static block
        // sets true only when isMSPOrSCP is false.
        statusJson.put("is_dc_enabled",IS_DC_BUNDLED);
        statusJson.put("IS_AUTO_ASSET_STATE_CHANGE_ENABLED", IS_AUTO_ASSET_STATE_CHANGE_ENABLED);
        statusJson.put("IS_UNKNOWN_ASSETS_SKIPPABLE", IS_UNKNOWN_ASSETS_SKIPPABLE);
		statusJson.put("is_unapproved_requester_enabled",IS_UNAPPROVED_REQUESTER_ENABLED);
		statusJson.put("IS_SAML_ADDITIONAL_CLAIM_ENABLED",IS_SAML_ADDITIONAL_CLAIM_ENABLED);

		// isMSPOrSCP is evaluated again here, at call time, not taken from the result used by the
		// static block. When it returns true, two more keys are added. When it returns false,
		// those keys are absent from the JSON rather than present as false.
		if(ServiceDeskUtil.isMSPOrSCP()) {
			statusJson.put("is_requesters_advisory_enabled",IS_REQUESTERS_ADVISORY_ENABLED);
			statusJson.put("is_worklog_count_enabled",IS_WORKLOG_COUNT_ENABLED);
		}
		// The JSON holds boolean values for every key.
		return statusJson;
	}
}
