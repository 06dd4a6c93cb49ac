-- A datamart in the 10.x layout read by the 11.0.0 migration; ${p} is the table prefix.
CREATE TABLE ${p}BM_SSYSTEM (ssystem_id BIGINT PRIMARY KEY, ssystem_cd VARCHAR(128), ssystem_nm VARCHAR(128), ssystem_dsc VARCHAR(2047));
CREATE TABLE ${p}BM_MODEL (model_id BIGINT PRIMARY KEY, ssystem_id BIGINT, model_cd VARCHAR(128), model_nm VARCHAR(128), model_dsc VARCHAR(2047));
CREATE TABLE ${p}BM_TBL (tbl_id BIGINT PRIMARY KEY, tbl_nm VARCHAR(128), model_id BIGINT, prnt_id BIGINT);
CREATE TABLE ${p}BM_ATT (att_id BIGINT PRIMARY KEY, tbl_id BIGINT, att_cd VARCHAR(128), att_nm VARCHAR(128), att_tp VARCHAR(128));
CREATE TABLE ${p}D_CFG (cfg_id BIGINT PRIMARY KEY, cfg_nm VARCHAR(128), cfg_dsc VARCHAR(2047), cfg_state VARCHAR(32), cfg_deployed TIMESTAMP, cfg_archived TIMESTAMP, cfg_cfg CLOB);
CREATE TABLE ${p}T_D_DIM (model_id BIGINT PRIMARY KEY, dim_1_nm VARCHAR(255), dim_2_nm VARCHAR(255), dim_3_nm VARCHAR(255), dim_4_nm VARCHAR(255), dim_5_nm VARCHAR(255), dim_6_nm VARCHAR(255));
CREATE TABLE ${p}T_F_DIM (dim_comb_id BIGINT PRIMARY KEY, is_active BOOLEAN, model_id BIGINT, dim_1_vl VARCHAR(255), dim_2_vl VARCHAR(255), dim_3_vl VARCHAR(255), dim_4_vl VARCHAR(255), dim_5_vl VARCHAR(255), dim_6_vl VARCHAR(255));
CREATE TABLE ${p}B_ALERT (b_alert_id BIGINT PRIMARY KEY, usr_id VARCHAR(255), b_alrt_nm VARCHAR(255), b_alrt_msg VARCHAR(1024), b_alrt_svr VARCHAR(32), b_alrt_trshld_tp VARCHAR(32), b_alrt_num_tp VARCHAR(32), b_alrt_val DECIMAL(20, 6), b_alrt_eq VARCHAR(32), mentt_id BIGINT, dq_chck_instc_id BIGINT, dq_agrg_id BIGINT, b_alrt_email_notify BOOLEAN, filter BIGINT);
CREATE TABLE ${p}B_USER_DASHBOARD (id BIGINT PRIMARY KEY, usr_id VARCHAR(255), type VARCHAR(32), location VARCHAR(32), agrg_id BIGINT, options VARCHAR(2048), position BIGINT);
CREATE TABLE ${p}B_ADMIN_DASHBOARD (id BIGINT PRIMARY KEY, usr_id VARCHAR(255), type VARCHAR(32), location VARCHAR(32), agrg_id BIGINT, options VARCHAR(2048), position BIGINT);
CREATE TABLE ${p}B_ROLE_SYSTEM (role VARCHAR(255), ssystem_id BIGINT, dq_result BOOLEAN, record_sample BOOLEAN);
CREATE TABLE ${p}B_ROLE_MODEL (role VARCHAR(255), model_id BIGINT, dq_result BOOLEAN, record_sample BOOLEAN);
CREATE TABLE ${p}B_ROLE_SETTINGS (role VARCHAR(255) PRIMARY KEY, role_management BOOLEAN, application_settings BOOLEAN);
INSERT INTO ${p}BM_SSYSTEM VALUES (1, 'CRM', 'Customer records', NULL);
INSERT INTO ${p}BM_MODEL VALUES (10, 1, 'CUSTOMERS', 'Customers', NULL);
INSERT INTO ${p}BM_TBL VALUES (20, 'customer', 10, NULL);
INSERT INTO ${p}BM_ATT VALUES (30, 20, 'country', 'country', 'STRING'), (31, 20, 'segment', 'segment', 'STRING');
INSERT INTO ${p}D_CFG VALUES (1, 'cfg', NULL, 'ACTIVE', NULL, NULL, '<dqd-config version="10.0.0"><systems><system code="CRM"><models><model code="CUSTOMERS"><filters><filter name="Country" columnName="country"/><filter name="Segment"><columnName>segment</columnName></filter></filters></model></models></system></systems></dqd-config>');
INSERT INTO ${p}T_D_DIM VALUES (10, 'Country', NULL, 'Segment', NULL, NULL, NULL);
INSERT INTO ${p}T_F_DIM VALUES (100, TRUE, 10, 'FR', NULL, 'RETAIL', NULL, NULL, NULL), (101, FALSE, 10, 'CZ', NULL, 'B2B', NULL, NULL, NULL);
INSERT INTO ${p}B_ALERT VALUES (500, 'u1', 'High invalidity', 'Too many invalid', 'HIGH', 'invalid', 'PERCENT', 5.5, 'GT', NULL, 7, NULL, TRUE, 100), (501, 'u1', 'Any', 'msg', 'LOW', 'valid', 'COUNT', 1, 'LT', NULL, NULL, 8, FALSE, -1);
INSERT INTO ${p}B_USER_DASHBOARD VALUES (1, 'u1', 'CHART', 'TOP', 8, '{"title":"Quality","rollups":[5,6]}', 0);
INSERT INTO ${p}B_ADMIN_DASHBOARD VALUES (2, 'admin', 'TABLE', 'LEFT', NULL, NULL, 1);
INSERT INTO ${p}B_ROLE_SYSTEM VALUES ('DQD_ADMIN', 1, TRUE, TRUE);
INSERT INTO ${p}B_ROLE_MODEL VALUES ('DQD_ADMIN', 10, TRUE, FALSE);
INSERT INTO ${p}B_ROLE_SETTINGS VALUES ('DQD_ADMIN', TRUE, TRUE)
