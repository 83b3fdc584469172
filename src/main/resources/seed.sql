-- The rows that the application starts from.

-- An administrator, a technician and a requester.
INSERT INTO AaaUser (USER_ID, FIRST_NAME, USER_TYPE, LANGUAGE) VALUES
    (1, 'administrator', 'Technician', 'en'),
    (2, 'Tina Technician', 'Technician', 'en'),
    (3, 'Rita Requester', 'Requester', 'en');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES
    (1, 1, 'administrator'),
    (2, 2, 'technician'),
    (3, 3, 'requester');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1), (2, 2), (3, 3);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES
    (1, 'SDAdmin'), (2, 'SDSiteAdmin'), (3, 'SDCo-ordinator'), (4, 'ViewRequests'),
    (5, 'ViewProblems'), (6, 'ViewChanges'), (7, 'ViewInventoryWS'), (8, 'MSPDashboardOwner');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES
    (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 6), (1, 7), (1, 8),
    (2, 4), (2, 5), (2, 6), (2, 7);

INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES
    ('SECURITY_SETTINGS', 'MOBILE_APP_SESSION_TIMEOUT', '30'),
    ('DASHBOARD_CONFIGURATIONS', 'MAX_ALLOWED_WIDGETS_FOR_HELPDESK', '20'),
    ('ENABLEDDASHBOARD', 'ALLBU', 'false'),
    ('FAFR', 'GLOBAL_FAFR_ENABLED', 'false');

INSERT INTO Modules (MODULENAME, ISENABLED) VALUES
    ('Dashboard', TRUE), ('Assets', TRUE), ('ChangeModule', TRUE), ('ProblemModule', TRUE), ('Projects', TRUE);

-- Reports: charts and matrices, public and private; the administrator may add report widgets,
-- and has one managerial-dashboard widget on the helpdesk tab.
INSERT INTO ReportChart (CHART_ID, CHARTTYPE) VALUES (1, 'Pie'), (2, 'Bar');
INSERT INTO ReportDefinition (REPORTID, REPORTNAME, REPORTTYPE_ID, IS_PUBLIC, CHART_ID, OWNERID) VALUES
    (1, 'Open requests by status', 1, TRUE, 1, 1),
    (2, 'Requests by technician', 1, TRUE, NULL, 1),
    (3, 'Requests by priority and status', 3, TRUE, NULL, 1),
    (4, 'Changes by stage and risk', 4, FALSE, NULL, 1),
    (5, 'My overdue requests by site', 1, FALSE, 2, 2);
INSERT INTO ReportUserSettings (USERID, CANCREATE) VALUES (1, TRUE);
INSERT INTO ExternalWidget (USERID, TABNAME, WIDGETNAME) VALUES (1, 'Dashboard1', 'Technician workload');
-- The mail settings (MailUtilities): fetch every 5 minutes from INBOX; the default ports of each
-- protocol, for basic (1) and OAuth (2) sign-in.
INSERT INTO CommonMailProperties (ID, MAILFETCHINTERVAL, MAILBOX, DISABLENEWREQUEST, MAILDEBUG, ERROR_FOLDER_ENABLED,
    ERROR_STOP_MAIL_FETCHING, ERROR_MAILS_THRESHOLD, ERROR_MAIL_NOTIFICATION_ENABLED) VALUES
    (1, 5, 'INBOX', FALSE, FALSE, FALSE, FALSE, 10, FALSE);
INSERT INTO MailPortDetails (PORTID, EMAILTYPE, PORT, TLSENABLED, AUTHTYPEID) VALUES
    (1, 'pop3', 110, FALSE, 1), (2, 'pop3s', 995, FALSE, 1), (3, 'imap', 143, FALSE, 1), (4, 'imaps', 993, FALSE, 1),
    (5, 'smtp', 25, FALSE, 1), (6, 'smtps', 465, FALSE, 1),
    (7, 'pop3s', 995, FALSE, 2), (8, 'imaps', 993, FALSE, 2), (9, 'smtp', 587, TRUE, 2);
