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
