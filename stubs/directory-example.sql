-- Host stand-in: example directory data (two domains, OUs, computers), standing in for the host's directory sync.
-- Load it from the start with the line: sql stubs/directory-example.sql
MERGE INTO DspSources (SOURCE_ID, SOURCE_NAME, SOURCE_TYPE, DNS_NAME, IS_DEFAULT) KEY (SOURCE_ID) VALUES (1, 'EXAMPLE', 'AD', 'example.local', TRUE);
MERGE INTO DspOUDetails (OU_ID, OU_NAME, OBJECT_GUID, DISTINGUISHED_NAME, CANONICAL_NAME, SOURCE_ID) KEY (OU_ID) VALUES
    (1, 'Sales', 'ou-sales', 'OU=Sales,DC=example,DC=local', 'example.local/Sales', 1),
    (2, 'Engineering', 'ou-eng', 'OU=Engineering,DC=example,DC=local', 'example.local/Engineering', 1);
MERGE INTO DspComputerGeneralDetails (COMPUTER_ID, OBJECT_GUID, NAME, COMMON_NAME, DNS_NAME, CANONICAL_NAME, DISTINGUISHED_NAME, SOURCE_ID, OU_ID, IS_DELETED, OPERATING_SYSTEM) KEY (COMPUTER_ID) VALUES
    (1, 'guid-ws-01', 'WS-01', 'WS-01', 'ws-01.example.local', 'example.local/Sales/WS-01', 'CN=WS-01,OU=Sales,DC=example,DC=local', 1, 1, FALSE, 'Windows 10 Pro'),
    (2, 'guid-ws-02', 'WS-02', 'WS-02', 'ws-02.example.local', 'example.local/Sales/WS-02', 'CN=WS-02,OU=Sales,DC=example,DC=local', 1, 1, FALSE, 'Windows 11 Enterprise'),
    (3, 'guid-ws-03', 'WS-03', 'WS-03', 'ws-03.example.local', 'example.local/Engineering/WS-03', 'CN=WS-03,OU=Engineering,DC=example,DC=local', 1, 2, FALSE, 'Windows 10 Enterprise'),
    (4, 'guid-srv-01', 'SRV-01', 'SRV-01', 'srv-01.example.local', 'example.local/Engineering/SRV-01', 'CN=SRV-01,OU=Engineering,DC=example,DC=local', 1, 2, FALSE, 'Windows Server 2019 Standard'),
    (5, 'guid-old-01', 'OLD-01', 'OLD-01', 'old-01.example.local', 'example.local/Sales/OLD-01', 'CN=OLD-01,OU=Sales,DC=example,DC=local', 1, 1, TRUE, 'Windows 7 Professional');
-- A second domain with more workstations than the module's free seats (OU 3 Lab, computers 101-155 LAB-1..LAB-55).
MERGE INTO DspSources (SOURCE_ID, SOURCE_NAME, SOURCE_TYPE, DNS_NAME, IS_DEFAULT) KEY (SOURCE_ID) VALUES (2, 'LAB', 'AD', 'lab.local', FALSE);
MERGE INTO DspOUDetails (OU_ID, OU_NAME, OBJECT_GUID, DISTINGUISHED_NAME, CANONICAL_NAME, SOURCE_ID) KEY (OU_ID) VALUES
    (3, 'Lab', 'ou-lab', 'OU=Lab,DC=lab,DC=local', 'lab.local/Lab', 2);
MERGE INTO DspComputerGeneralDetails (COMPUTER_ID, OBJECT_GUID, NAME, COMMON_NAME, DNS_NAME, CANONICAL_NAME, DISTINGUISHED_NAME, SOURCE_ID, OU_ID, IS_DELETED, OPERATING_SYSTEM) KEY (COMPUTER_ID)
    SELECT 100 + X, 'guid-lab-' || X, 'LAB-' || X, 'LAB-' || X, 'lab-' || X || '.lab.local', 'lab.local/Lab/LAB-' || X, 'CN=LAB-' || X || ',OU=Lab,DC=lab,DC=local', 2, 3, FALSE, 'Windows 10 Pro'
    FROM SYSTEM_RANGE(1, 55);
