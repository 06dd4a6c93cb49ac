package com.garnolor.dqd.upgrade.migrations.v11_0_0;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.AssertUtil;
import com.garnolor.dqc.commons.util.sql.ISqlStatement;
import com.garnolor.dqc.commons.util.sql.SqlUtils;
import com.garnolor.dqc.io.json.JsonBridge;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.upgrade.migrations.v11_0_0.DqdV11Migration.FilterBean;
import com.garnolor.dqd.upgrade.utils.DqdDbUpgradeService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The facade class for managing data migration.
 */
public class DqdV11DataTransform {

	/**
	 * Number of rows sent per JDBC batch when inserting filters and dashboards.
	 */
	private int BATCH_SIZE = 50;

	private ILogger logger;

	private DqdDbUpgradeService dbService;

	private Map<Long, List<FilterBean>> filterMap;

	/**
	 * Constructor of the facade class.
	 *
	 * @param logger
	 *            logger
	 * @param dbService
	 *            db service
	 * @param filterMap
	 *            a map with filters (containing metadata)
	 */
	public DqdV11DataTransform(ILogger logger, DqdDbUpgradeService dbService, Map<Long, List<FilterBean>> filterMap) {
		this.logger = logger;
		this.dbService = dbService;
		this.filterMap = filterMap;
	}

	/**
	 * Main method of the class. It initializes migration of the data.
	 *
	 * @throws DqdException
	 *             if error appears during migration
	 */
	public void transform() throws DqdException {
		// Order matters: filter beans get their column data in the first step. Every step reads
		// the old tables, so all must run before the caller deletes them.
		transformFilterDefinitions();
		transformFactFilters();
		transformAlerts();
		transformUserDashboard();
		transformAdminDashboard();
	}

	/**
	 * Method for transforming old filters into the new table. For inserting IDs of record and columns
	 * it's using DQD configuration and filters information (parsed). The main idea is that both $MODEL.FILTER elements
	 * from the configuration and an information from Datamart are same size and both contains in the same order.
	 * Otherwise this method throws DqdException.
	 *
	 * @throws DqdException
	 *             if any error appears during migration,
	 *             if filters parsed from configuration and filters from datamart do not have entries for every model,
	 *             if number from active configurations ACTIVE don't match with filters from Datamart
	 */
	private void transformFilterDefinitions() throws DqdException {
		// Column IDs and names are written into the shared FilterBean objects here, so this must
		// finish before insertFilterDefinitions reads them.
		Map<DqdV11ModelBean, Long> modelMapping = getModelMapping();
		Map<DqdV11ModelBean, List<DqdV11FilterFromConfigParser.DqdV11FilterConfigBean>> configMapping = getConfigColumnMapping();
		fillFilterColumnsId(configMapping, modelMapping);
		insertFilterDefinitions();
	}

	/**
	 * Method for inserting transformed filter definitions into new table in Datamart. Order of columns is:
	 * <OL>
	 * <LI>FIL_ID
	 * <LI>MODEL_ID
	 * <LI>ATT_ID
	 * <LI>ATT_CD
	 * <LI>FIL_NM
	 * <LI>FIL_ORDR_NO
	 * <LI>IS_ACTIVE
	 * </OL>
	 *
	 * @throws DqdException
	 *             if any error appears during insertion
	 */
	private void insertFilterDefinitions() throws DqdException {
		String filterTable = dbService.getTableName("T_D_DIM", true);
		String sql = "INSERT INTO {0} VALUES (?, ?, ?, ?, ?, ?, ?)";
		sql = MessageFormat.format(sql, filterTable);
		PreparedStatement ps = null;
		try {
			int batch = 0;
			ps = dbService.createPreparedStatement(sql);
			// FIL_ORDR_NO is the position in the model's list, starting at 0, not the bean's dim
			// slot. Filters in dim_1 and dim_3 get order 0 and 1 here.
			for (Entry<Long, List<FilterBean>> entry : filterMap.entrySet()) {
				Long modelId = entry.getKey();
				List<FilterBean> filters = entry.getValue();
				long order = 0;
				for (FilterBean filter : filters) {
					ps.setLong(1, filter.getFilterId());
					ps.setLong(2, modelId);
					ps.setLong(3, filter.getColumnId());
					ps.setString(4, filter.getColumnName());
					ps.setString(5, filter.getName());
					ps.setLong(6, order++);
					ps.setBoolean(7, true);
					ps.addBatch();
					batch++;
					// batch is never reset, so each log line shows a running total. With 120
					// filters the flushes log 50 and 100, and the final call sends the last 20 and
					// logs 120.
					if (batch % BATCH_SIZE == 0) {
						executeBatch(batch, ps, filterTable);
					}
				}
			}
			// Always runs, sending whatever is left after the last full batch.
			executeBatch(batch, ps, filterTable);
		} catch (SQLException e) {
			throw new DqdException(e);
		} finally {
			SqlUtils.safeStatementClose(ps);
		}
	}

	/**
	 * Fill filter beans with ID of column. Algorithm for filling ID uses both models metadata and filter
	 * metadata and merge them together. The main assumption for this is that order of entities is same for both
	 * types.
	 *
	 * @param configMapping
	 *            metadata from configuration
	 * @param modelMapping
	 *            metadata from Datamart (model level)
	 * @throws DqdException
	 *             if any error appears during filling
	 */
	private void fillFilterColumnsId(Map<DqdV11ModelBean, List<DqdV11FilterFromConfigParser.DqdV11FilterConfigBean>> configMapping, Map<DqdV11ModelBean, Long> modelMapping) throws DqdException {
		Set<Long> modelFiltersUnused = new HashSet<>(filterMap.keySet());
		for (Entry<DqdV11ModelBean, List<DqdV11FilterFromConfigParser.DqdV11FilterConfigBean>> entry : configMapping.entrySet()) {
			DqdV11ModelBean model = entry.getKey();
			List<DqdV11FilterFromConfigParser.DqdV11FilterConfigBean> configBeans = entry.getValue();
			Long modelId = modelMapping.get(model);
			AssertUtil.assertNotNull(modelId, MessageFormat.format("Model ({0}) was not found in database.", model));
			List<FilterBean> filterBeans = filterMap.get(modelId);
			// A model listed in the active configuration but with no T_D_DIM row fails here.
			AssertUtil.assertNotNull(filterBeans, MessageFormat.format("Model with id {0} was not found.", modelId));
			// Database filters and config filters are paired only by list index, so the counts
			// must match exactly. Otherwise columns would be assigned to the wrong filters.
			if (filterBeans.size() != configBeans.size()) {
				throw new DqdException(MessageFormat.format("Filters for model ({0}) does not have the same size in database and configuration.", model));
			}
			for (int i = 0; i < filterBeans.size(); i++) {
				FilterBean filter = filterBeans.get(i);
				DqdV11FilterFromConfigParser.DqdV11FilterConfigBean configFilterBean = configBeans.get(i);
				String columnCd = configFilterBean.getColumnName();
				Long columnId = getColumnId(modelId, columnCd); // get column ID
				filter.setColumnId(columnId);
				// The column code from the configuration replaces any column name on the bean.
				filter.setColumnName(columnCd);
			}
			modelFiltersUnused.remove(modelId);
		}
		// Every model with filters in the datamart must also appear in the active configuration,
		// or the migration stops.
		if (!modelFiltersUnused.isEmpty()) {
			throw new DqdException(MessageFormat.format("Filters for models with ids {0} were not found in active configuration.", modelFiltersUnused.toString()));
		}
	}

	/**
	 * Returns mapping of dqd filter definition model (containing basic attributes only) and
	 * corresponding model ID. As a mapping is using model code and system code to identify whole model.
	 *
	 * @return mapping: model (containing two codes) -> model_id
	 * @throws DqdException
	 *             if any database error appears during loading
	 */
	private Map<DqdV11ModelBean, Long> getModelMapping() throws DqdException {
		Map<DqdV11ModelBean, Long> modelMapping = new HashMap<DqdV11ModelBean, Long>();
		String modelTable = dbService.getTableName("BM_MODEL", false);
		String systemTable = dbService.getTableName("BM_SSYSTEM", false);
		String sql = "SELECT t.MODEL_ID, t.MODEL_CD, u.SSYSTEM_CD FROM {0} t JOIN {1} u ON t.SSYSTEM_ID = u.SSYSTEM_ID";
		sql = MessageFormat.format(sql, modelTable, systemTable);
		ISqlStatement statement = null;
		ResultSet rs = null;
		try {
			statement = dbService.createSqlStatement(sql);
			rs = statement.executeQuery();
			while (rs.next()) {
				Long modelId = rs.getLong("MODEL_ID");
				String modelCode = rs.getString("MODEL_CD");
				String systemCode = rs.getString("SSYSTEM_CD");
				DqdV11ModelBean modelBean = new DqdV11ModelBean(modelCode, systemCode);
				modelMapping.put(modelBean, modelId);
			}
		} catch (SQLException e) {
			throw new DqdException(e);
		} finally {
			SqlUtils.safeResultSetClose(rs);
			SqlUtils.safeStatementClose(statement);
		}
		return modelMapping;
	}

	/**
	 * Method for parsing active configuration from datamart.
	 *
	 * @return mapping: model -> filters from configuration
	 * @throws DqdException
	 *             if any database error appears during loading
	 */
	private Map<DqdV11ModelBean, List<DqdV11FilterFromConfigParser.DqdV11FilterConfigBean>> getConfigColumnMapping() throws DqdException {
		String configTable = dbService.getTableName("D_CFG", false);
		String sql = "SELECT CFG_CFG FROM {0} WHERE CFG_STATE = :state";
		sql = MessageFormat.format(sql, configTable);
		ISqlStatement statement = null;
		ResultSet rs = null;
		String configXml = null;
		try {
			statement = dbService.createSqlStatement(sql, Arrays.asList("state"));
			statement.setString("state", "ACTIVE");
			rs = statement.executeQuery();
			// Only the first ACTIVE row is read. If none exists, the migration stops before any
			// filter is transformed.
			if (rs.next()) {
				configXml = rs.getString(1);
			} else {
				throw new DqdException("Cannot find active configuration in datamart!");
			}
		} catch (SQLException e) {
			throw new DqdException(e);
		} finally {
			SqlUtils.safeResultSetClose(rs);
			SqlUtils.safeStatementClose(statement);
		}
		DqdV11FilterFromConfigParser parser = new DqdV11FilterFromConfigParser(configXml);
		return parser.retrieveFilterBeans();
	}

	/**
	 * Reads and returns ID of one column, which is given by model_id and column_cd.
	 *
	 * Algorithm tries to find one column in model specified by modelId, which as cd equals columnCd.
	 * It's used during setting column IDs to filters.
	 *
	 * @param modelId
	 *            id of model
	 * @param columnCd
	 *            column code of target column
	 * @return a column id
	 * @throws DqdException
	 *             if any error appears during search
	 */
	private long getColumnId(Long modelId, String columnCd) throws DqdException {
		String attTable = dbService.getTableName("BM_ATT", false);
		String tblTable = dbService.getTableName("BM_TBL", false);
		// PRNT_ID IS NULL limits the search to top-level tables of the model.
		String sql = "SELECT t.ATT_ID FROM {0} t JOIN {1} u ON t.TBL_ID = u.TBL_ID WHERE t.ATT_CD = ? AND u.MODEL_ID = ? AND u.PRNT_ID IS NULL";
		sql = MessageFormat.format(sql, attTable, tblTable);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = dbService.createPreparedStatement(sql);
			ps.setString(1, columnCd);
			ps.setLong(2, modelId);
			rs = ps.executeQuery();
			rs.next();
			long columnId = rs.getLong(1);
			return columnId;
		} catch (SQLException e) {
			throw new DqdException(e);
		} finally {
			SqlUtils.safeResultSetClose(rs);
			SqlUtils.safeStatementClose(ps);
		}
	}

	/**
	 * Method for transforming facts. For every model the dim_N_vl columns of the old FACT table
	 * are copied into the model's own fact table, one fil_ID column per filter.
	 *
	 * @throws DqdException
	 *             if any error appears during migration
	 */
	private void transformFactFilters() throws DqdException {
		String oldFact = dbService.getTableName("T_F_DIM", false);
		for (Entry<Long, List<FilterBean>> entrySet : filterMap.entrySet()) {
			Long modelId = entrySet.getKey();
			List<FilterBean> filters = entrySet.getValue();
			String modelFactTable = dbService.getTableName("T_F_DIM_" + modelId, true);
			// The per-model table is built from the same filter list, so this positional INSERT
			// lines up: dim_comb_id, is_active, then one fil_ column per filter in list order.
			StringBuilder sb = new StringBuilder("INSERT INTO ").append(modelFactTable).append(" SELECT dim_comb_id, is_active");
			for (FilterBean filBean : filters) {
				// Model 7 with filters in slots 1 and 3 (IDs 501, 502) gives "SELECT dim_comb_id,
				// is_active, dim_1_vl AS fil_501, dim_3_vl AS fil_502 FROM ... WHERE model_id =
				// 7".
				sb.append(", ").append("dim_").append(filBean.getOrder()).append("_vl AS ").append("fil_").append(filBean.getFilterId());
			}
			sb.append(" FROM ").append(oldFact).append(" WHERE model_id = ").append(modelId);
			String sql = sb.toString();
			ISqlStatement statement = null;
			try {
				statement = dbService.createSqlStatement(sql);
				int rows = statement.executeUpdate();
				logger.info(MessageFormat.format("Inserted {0} rows into {1}.", rows, modelFactTable));
			} catch (SQLException e) {
				throw new DqdException(e);
			} finally {
				SqlUtils.safeStatementClose(statement);
			}
		}
	}

	/**
	 * Method for transforming alerts
	 *
	 * @throws DqdException
	 *             if any error appears during migration
	 */
	private void transformAlerts() throws DqdException {
		transformAlertTable();
		makeAlertRelationTable();
	}

	/**
	 * Method for inserting alerts data. Data is copied directly from the old table.
	 *
	 * @throws DqdException
	 *             if any error appears during migration
	 */
	private void transformAlertTable() throws DqdException {
		String oldAlerts = dbService.getTableName("B_ALERT", false);
		String newAlerts = dbService.getTableName("B_ALERT", true);
		// Explicit column list: the old filter column is left out here and moved into the relation
		// table by makeAlertRelationTable.
		String sql = "INSERT INTO {0} SELECT b_alert_id, usr_id, b_alrt_nm, b_alrt_msg, b_alrt_svr, b_alrt_trshld_tp, b_alrt_num_tp, b_alrt_val, b_alrt_eq, mentt_id, dq_chck_instc_id, dq_agrg_id, b_alrt_email_notify FROM {1}";
		sql = MessageFormat.format(sql, newAlerts, oldAlerts);
		ISqlStatement statement = null;
		try {
			statement = dbService.createSqlStatement(sql);
			int rows = statement.executeUpdate();
			logger.info(MessageFormat.format("Inserted {0} rows into table {1}.", rows, newAlerts));
		} catch (SQLException e) {
			throw new DqdException(e);
		} finally {
			SqlUtils.safeStatementClose(statement);
		}
	}

	/**
	 * Method for inserting relations.
	 *
	 * @throws DqdException
	 *             if any error appears during migration
	 */
	private void makeAlertRelationTable() throws DqdException {
		String table = dbService.getTableName("B_REL_ALERT_T_F_DIM", true);
		String alertTable = dbService.getTableName("B_ALERT", false);
		// NULL and -1 both mean the alert has no filter combination, so no relation row is
		// written. Otherwise the value becomes the dim_comb_id.
		String sql = "INSERT INTO {0} SELECT b_alert_id, filter as dim_comb_id FROM {1} WHERE filter IS NOT NULL AND filter != -1";
		sql = MessageFormat.format(sql, table, alertTable);
		ISqlStatement statement = null;
		try {
			statement = dbService.createSqlStatement(sql);
			int rows = statement.executeUpdate();
			logger.info(MessageFormat.format("Inserted {0} rows into table {1}.", rows, table));
		} catch (SQLException e) {
			throw new DqdException(e);
		} finally {
			SqlUtils.safeStatementClose(statement);
		}
	}

	/**
	 * Method for migration of user dashboard data
	 *
	 * @throws DqdException
	 *             if any error appears during migration
	 */
	private void transformUserDashboard() throws DqdException {
		transformDashboard("B_USER_DASHBOARD");
	}

	/**
	 * Method for migration of admin dashoard data
	 *
	 * @throws DqdException
	 *             if any error appears during migration
	 */
	private void transformAdminDashboard() throws DqdException {
		transformDashboard("B_ADMIN_DASHBOARD");
	}

	/**
	 * Method that transforms dashboard data. It's used by both user and admin edition of
	 * dashboard, as both tables have same structure and change (with cooperation with method updateRollups).
	 *
	 * @param table
	 *            table whose data are transformed
	 * @throws DqdException
	 *             if any error appears during migration
	 */
	private void transformDashboard(String table) throws DqdException {
		String oldName = dbService.getTableName(table, false);
		String newName = dbService.getTableName(table, true);
		String select = MessageFormat.format("SELECT * FROM {0}", oldName);
		String insert = MessageFormat.format("INSERT INTO {0} VALUES(?, ?, ?, ?, ?, ?, ?)", newName);
		ISqlStatement selectStatement = null;
		PreparedStatement insertStatement = null;
		ResultSet rows = null;
		try {
			selectStatement = dbService.createSqlStatement(select);
			insertStatement = dbService.createPreparedStatement(insert);
			rows = selectStatement.executeQuery();
			int batch = 0;
			while (rows.next()) {
				Long id = rows.getLong("id");
				String user = rows.getString("usr_id");
				String type = rows.getString("type");
				String location = rows.getString("location");
				Long agrgId = rows.getLong("agrg_id");
				// getLong returns 0 for SQL NULL, so 0 is written back as NULL instead of as a
				// real aggregation ID.
				if (agrgId.equals(0l)) {
					agrgId = null;
				}
				String options = rows.getString("options");
				options = updateRollups(options, oldName, id);
				Long position = rows.getLong("position");
				insertStatement.setLong(1, id);
				insertStatement.setString(2, user);
				insertStatement.setString(3, type);
				insertStatement.setString(4, location);
				// setObject with BIGINT lets a null agrgId be stored as SQL NULL.
				insertStatement.setObject(5, agrgId, Types.BIGINT);
				insertStatement.setString(6, options);
				insertStatement.setLong(7, position);
				insertStatement.addBatch();
				// batch is reset after each flush, so each log line shows that batch's own size.
				// 120 rows give 50, 50 and then 20.
				if (++batch % BATCH_SIZE == 0) {
					executeBatch(batch, insertStatement, newName);
					batch = 0;
				}
			}
			// Skips an empty final flush when the row count is a multiple of BATCH_SIZE.
			if (batch > 0) {
				executeBatch(batch, insertStatement, newName);
			}
		} catch (SQLException e) {
			throw new DqdException(e);
		} finally {
			SqlUtils.safeResultSetClose(rows);
			SqlUtils.safeStatementClose(selectStatement);
			SqlUtils.safeStatementClose(insertStatement);
		}
	}

	/**
	 * Executes given batch and does a logging.
	 *
	 * @param batch
	 *            size of batch
	 * @param ps
	 *            prepared statement used for executing
	 * @param tableName
	 *            name of table for logging
	 * @throws SQLException
	 *             if error appears during preparing
	 */
	private void executeBatch(int batch, PreparedStatement ps, String tableName) throws SQLException {
		ps.executeBatch();
		// Clearing lets the same statement be reused for the next batch.
		ps.clearBatch();
		logger.info(MessageFormat.format("Inserted {0} rows into {1}.", batch, tableName));
	}

	/**
	 * Options has column rollups which contains IDs of aggregation.
	 * This method re-new this value as structure of this column has change between versions.
	 *
	 * Old rollups are not migrated, this method simply replaces them with an empty map.
	 *
	 * @param options
	 *            given options (an JSON string)
	 * @param table
	 *            table name, used for nicer error logging
	 * @param id
	 *            ID of row, used for nicer error logging
	 * @return updated options, or the given options if they are null or empty
	 * @throws DqdException
	 *             if error during parsing
	 */
	private String updateRollups(String options, String table, Long id) throws DqdException {
		// Null and empty options pass through unchanged, without parsing.
		if (options == null || options.isEmpty()) {
			return options;
		}
		Map<String, Object> optionMap = null;
		try {
			// The cast is inside the try, so valid JSON that is not an object is also reported as
			// a parse error.
			optionMap = (Map<String, Object>) JsonBridge.parse(options);
		} catch (Exception e) {
			throw new DqdException(MessageFormat.format("Cannot parse options cell in table, {0}, row ID is {1}.", table, id), e);
		}
		Map<String, Object> rollups = new HashMap<>();
		// Only rollups changes; other keys are kept. {"a":1,"rollups":[5]} becomes
		// {"a":1,"rollups":{}}.
		optionMap.put("rollups", rollups);
		String out = null;
		try {
			 out = JsonBridge.toString(optionMap, false);
		} catch (RuntimeException e) {
			throw new DqdException("Error when serializing option data.", e);
		}
		return out;
	}

}
