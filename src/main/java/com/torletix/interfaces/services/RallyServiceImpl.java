/*
 * Tracks interface runs in LOG_TABLE and CHECK_TABLE on the control data source, and keeps a run
 * counter per interface on the log data source. beginInbound takes a new id from a sequence and
 * inserts both rows. beginOutbound claims the oldest row that has finished export but not begun
 * import. endCall increments the counter and, for control runs, closes the row by envelope type.
 * The query helpers turn result sets into ordered column maps, optionally followed by a legacy
 * acknowledgement statement.
 */
package com.torletix.interfaces.services;

import com.torletix.interfaces.beans.MessageEnvelope;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class RallyServiceImpl implements RallyService {
	/**
	 * Sequence whose nextval supplies new interface ids in beginInbound; it is concatenated into
	 * the SQL as given.
	 */
	private String interfaceSequenceName;
	/**
	 * Used only by logMessage to persist envelopes.
	 */
	private HibernateTemplate logHibernateTemplate;
	/**
	 * Holds the runs_per_interface counter table.
	 */
	private JdbcTemplate logJdbcTemplate;
	/**
	 * Data source for LOG_TABLE, CHECK_TABLE, the id sequence and control queries.
	 */
	private JdbcTemplate controlJdbcTemplate;
	/**
	 * Data source for legacy queries, their acknowledgement statements and executeQuery.
	 */
	private JdbcTemplate legacyJdbcTemplate;
	private static final Log logger = LogFactory.getLog(RallyServiceImpl.class);
	
	/**
	 * Picks the lowest ID_INTERFACE for this interface, target and company whose export has ended
	 * but whose import has not begun. It then stamps BEGIN_IMPORT, so the select no longer matches
	 * that row. The update also filters on SOURCE_SYS. Returns null when nothing matches, because
	 * queryForLong throws EmptyResultDataAccessException and the catch leaves idInterface unset.
	 */
	@Override
	public Long beginOutbound(String interfaceCode, Long companyCode, String sourceSys, String targetSys) {
		Long idInterface = null;
		try{
			// Ordering in the inner query and filtering rownum = 1 outside takes the first row
			// after sorting; rownum in the same query would filter before the order by.
			idInterface = getControlJdbcTemplate().queryForLong("select * from (" +
			"select ID_INTERFACE from LOG_TABLE where BEGIN_IMPORT IS NULL and INTERFACE_CODE = ?" +
			" and TARGET_SYS = ? and COMPANY_CODE = ? and END_EXPORT IS NOT NULL " +
			"order by ID_INTERFACE ASC) where rownum = 1",
			new Object[]{String.valueOf(interfaceCode), String.valueOf(targetSys), String.valueOf(companyCode)});
			
			logger.debug("ejecutando beginOutbound para ID_INTERFACE = " + idInterface + " - SOURCE_SYS = " + sourceSys + " - TARGET_SYS = " + targetSys);
			getControlJdbcTemplate().update("update LOG_TABLE set BEGIN_IMPORT = " + getServerSysDate() + " where ID_INTERFACE = ? and SOURCE_SYS = ? and TARGET_SYS = ?",
					new Object[]{idInterface, String.valueOf(sourceSys), String.valueOf(targetSys)});
			logger.debug("actualice la log table");
		} catch (EmptyResultDataAccessException ex) {
			logger.debug("no hay datos para INTERFACE_CODE = " + interfaceCode + " - COMPANY_CODE = " + companyCode + " - SOURCE_SYS = " + sourceSys + " - TARGET_SYS = " + targetSys);
		}
		return idInterface;
	}
	
	/**
	 * Stamps END_IMPORT and the status, then deletes the CHECK_TABLE row that beginInbound
	 * inserted. idInterface must be non-null, because longValue() in the log line is called first.
	 */
	private void endOutbound(Long idInterface, String execStatus, String sourceSys, String targetSys){
		logger.debug("ejecutando endOutbound para EXEC_STATUS = " + execStatus + " - ID_INTERFACE = " + idInterface.longValue() + " - SOURCE_SYS = " + sourceSys + " - TARGET_SYS = " + targetSys);
		getControlJdbcTemplate().update("update LOG_TABLE set END_IMPORT = " + getServerSysDate() + ", EXEC_STATUS = ? where ID_INTERFACE = ? and SOURCE_SYS = ? and TARGET_SYS = ?",
				new Object[]{String.valueOf(execStatus), idInterface, String.valueOf(sourceSys), String.valueOf(targetSys)});
		logger.debug("actualice la log table");
		getControlJdbcTemplate().update("delete from CHECK_TABLE where ID_INTERFACE = ? and SOURCE_SYS = ? and TARGET_SYS = ?",
				new Object[]{idInterface, String.valueOf(sourceSys), String.valueOf(targetSys)});
		logger.debug("borre la check table");
	}
	
	/**
	 * Takes the next sequence value as the id and inserts a CHECK_TABLE row and a LOG_TABLE row
	 * with BEGIN_EXPORT set and the later columns null. That row becomes eligible for
	 * beginOutbound once endInbound sets END_EXPORT. companyCode must be non-null because of
	 * longValue().
	 */
	@Override
	public Long beginInbound(String interfaceCode, Long companyCode, String sourceSys, String targetSys) {
		logger.debug("buscando el siguiente id del sequence");
		Long idInterface = getControlJdbcTemplate().queryForLong("select " + getInterfaceSequenceName() + ".nextval from DUAL");
		logger.debug("ejecutando beginInbound para ID_INTERFACE = " + idInterface + " - INTERFACE_CODE = " + interfaceCode + " - COMPANY_CODE = " + companyCode + " - SOURCE_SYS = " + sourceSys + " - TARGET_SYS = " + targetSys);
		getControlJdbcTemplate().update("insert into CHECK_TABLE (ID_INTERFACE, COMPANY_CODE, INTERFACE_CODE, SOURCE_SYS, TARGET_SYS) values (?, ?, ?, ?, ?)",
				new Object[]{idInterface, String.valueOf(companyCode.longValue()), String.valueOf(interfaceCode), String.valueOf(sourceSys), String.valueOf(targetSys)});
		logger.debug("inserte en la check table");
		getControlJdbcTemplate().update("insert into LOG_TABLE (ID_INTERFACE, COMPANY_CODE, INTERFACE_CODE, SOURCE_SYS, TARGET_SYS, BEGIN_EXPORT, END_EXPORT, BEGIN_IMPORT, END_IMPORT, EXEC_STATUS) values (?, ?, ?, ?, ?, " + getServerSysDate() + ", NULL, NULL, NULL, NULL)",
				new Object[]{idInterface, String.valueOf(companyCode.longValue()), String.valueOf(interfaceCode), String.valueOf(sourceSys), String.valueOf(targetSys)});
		logger.debug("inserte en la log table");
		return idInterface;
	}
	
	/**
	 * Sets END_EXPORT and the status, which makes the row selectable by beginOutbound; the
	 * CHECK_TABLE row stays.
	 */
	private void endInbound(Long idInterface, String execStatus, String sourceSys, String targetSys){
		logger.debug("ejecutando endInbound para ID_INTERFACE = " + idInterface.longValue() + " - EXEC_STATUS = " + execStatus + " - SOURCE_SYS = " + sourceSys + " - TARGET_SYS =" + targetSys);
		getControlJdbcTemplate().update("update LOG_TABLE set END_EXPORT = " + getServerSysDate() + ", EXEC_STATUS = ? where ID_INTERFACE = ? and SOURCE_SYS = ? and TARGET_SYS = ?",
				new Object[]{String.valueOf(execStatus), idInterface, String.valueOf(sourceSys), String.valueOf(targetSys)});
		logger.debug("actualice la log table");
	}
	
	@Override
	public void logMessage(MessageEnvelope message) {
		logger.debug("ejecutando logMessage");
		getLogHibernateTemplate().saveOrUpdate(message);
		logger.debug("ejecute logMessage");
	}
	
	/**
	 * The run is counted even when it is not a control run; only control runs touch LOG_TABLE.
	 * OUTBOUND goes to endOutbound, and every other type goes to endInbound.
	 */
	@Override
	public void endCall(MessageEnvelope messageEnvelope, String execStatus) {
		// incremento el contador
		incrementInterfaceRuns(messageEnvelope.getInterfaceCode());
		if (messageEnvelope.getControlRun()){
			if (messageEnvelope.getType() == MessageEnvelope.interfaceType.OUTBOUND){
				endOutbound(messageEnvelope.getIdInterface(), execStatus, messageEnvelope.getSourceSys(), messageEnvelope.getTargetSys());
			} else {
				endInbound(messageEnvelope.getIdInterface(), execStatus, messageEnvelope.getSourceSys(), messageEnvelope.getTargetSys());				
			}
		}
	}
	
	/**
	 * A stored 4 is rewritten as 5. A missing row is read as 0 and inserted with 1, and so is any
	 * stored value of 0 or less.
	 */
	private void incrementInterfaceRuns(String interfaceCode){
		Integer currentInterfaceRuns = getInterfaceRuns(interfaceCode);
		if (currentInterfaceRuns.intValue() > 0){
			int newInterfaceRuns = currentInterfaceRuns.intValue() + 1;
			logger.debug("incrementando interface runs para " + interfaceCode);
			getLogJdbcTemplate().update("update runs_per_interface set runs = " + newInterfaceRuns + " where interface_code = ?",
					new Object[]{String.valueOf(interfaceCode)});
			logger.debug("actualizada interface runs para " + interfaceCode);
		} else {
			logger.debug("insertando interface runs para " + interfaceCode);
			getLogJdbcTemplate().update("insert into runs_per_interface (interface_code, runs) values (?, 1)",
					new Object[]{String.valueOf(interfaceCode)});
			logger.debug("insertada interface runs para " + interfaceCode);
		}
	}
	
	/**
	 * Returns 0 when the interface has no row, since queryForInt throws
	 * EmptyResultDataAccessException on an empty result.
	 */
	private Integer getInterfaceRuns(String interfaceCode){
		Integer result;
		try{
			logger.debug("consultando interface runs para " + interfaceCode);
			result = new Integer(getLogJdbcTemplate().queryForInt("select runs from runs_per_interface where interface_code = ?",
					new Object[]{String.valueOf(interfaceCode)}));
			logger.debug("cantidad " + result);
		} catch (EmptyResultDataAccessException e){
			result = new Integer(0);
		}
	    return result;
	}
	
	public List getRowsFromControlQuery(String controlQuery) {
		return this.getRowsUsingJdbcTemplate(controlQuery, getControlJdbcTemplate(), null);
	}
	
	public List getRowsFromLegacyQuery(String legacyQuery, String legacyAckQuery){
		return this.getRowsUsingJdbcTemplate(legacyQuery, getLegacyJdbcTemplate(), legacyAckQuery);
	}
	
	/**
	 * Collects each row as a LinkedHashMap from column name to value, keeping the SELECT's column
	 * order. A non-null ackQuery runs on the legacy template only after every row has been read. A
	 * null ackQuery skips that step, as in getRowsFromControlQuery.
	 */
	private List getRowsUsingJdbcTemplate(String query, JdbcTemplate jdbcTemplate, String ackQuery){
		ResultSetExtractor reader = new ResultSetExtractor() {
			@Override
			public Object extractData(ResultSet rs) throws SQLException {
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				ArrayList results = new ArrayList();
				int rowCount = 0;
				while(rs.next()){
				    LinkedHashMap currentRowResults = new LinkedHashMap();
					for(int i = 1;i <= columnCount; i++){
						// Columns are 1-based; a repeated column name keeps only the later value
						// under one key.
						currentRowResults.put(rsmd.getColumnName(i), rs.getObject(i));
					}
					results.add(currentRowResults);
					rowCount++;
				}
				logger.debug("Se leyeron " + rowCount + " registros");
				return results;
			}			
		};
		logger.debug("voy a ejecutar " + query);
		List resultsToReturn = (List) jdbcTemplate.query(query, reader);
		logger.debug("ejecute " + query);
		if(ackQuery != null){
			executeLegacyStatement(ackQuery);
		}
		return resultsToReturn;
	}
	
	private void executeLegacyStatement(String legacyStatement) {
		logger.debug("voy a ejecutar " + legacyStatement);
		getLegacyJdbcTemplate().execute(legacyStatement);
		logger.debug("ejecute " + legacyStatement);
	}
	
	
	/**
	 * Ignores interfaceCode; each interface gets the same fixed version.
	 */
	private String getInterfaceVersion(String interfaceCode){
		return "1.0";
	}
	
	/**
	 * Stores the version and the current run count on the envelope, raising a count below 1 to 1;
	 * for example, 7 recorded runs gives 7, and an unseen interface gives 1.
	 */
	public void configMessageEnvelope(MessageEnvelope messageEnvelope) {
		messageEnvelope.setInterfaceVersion(this.getInterfaceVersion(messageEnvelope.getInterfaceCode()));
		
		Integer interfaceRuns = getInterfaceRuns(messageEnvelope.getInterfaceCode()); 
		if(interfaceRuns.intValue() < 1){
			interfaceRuns = new Integer(1);
		}
		
		messageEnvelope.setInterfaceRuns(interfaceRuns);
	}
	
	/**
	 * Builds the text of an Oracle to_date call from Calendar.getInstance(), with the Java pattern
	 * matching the DD/MM/YYYY HH24:MI:SS mask, so callers can splice it directly into SQL.
	 */
	public String getServerSysDate(){
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); 
		String now = formatter.format(Calendar.getInstance().getTime());
		return "to_date('" + now + "', 'DD/MM/YYYY HH24:MI:SS')";
	}

	/**
	 * @return the logHibernateTemplate
	 */
	public HibernateTemplate getLogHibernateTemplate() {
		return logHibernateTemplate;
	}

	/**
	 * @param logHibernateTemplate the logHibernateTemplate to set
	 */
	public void setLogHibernateTemplate(HibernateTemplate logHibernateTemplate) {
		this.logHibernateTemplate = logHibernateTemplate;
	}

	public JdbcTemplate getControlJdbcTemplate() {
		return controlJdbcTemplate;
	}

	public void setControlJdbcTemplate(JdbcTemplate controlJdbcTemplate) {
		this.controlJdbcTemplate = controlJdbcTemplate;
	}

	public JdbcTemplate getLegacyJdbcTemplate() {
		return legacyJdbcTemplate;
	}

	public void setLegacyJdbcTemplate(JdbcTemplate legacyJdbcTemplate) {
		this.legacyJdbcTemplate = legacyJdbcTemplate;
	}

	public JdbcTemplate getLogJdbcTemplate() {
		return logJdbcTemplate;
	}

	public void setLogJdbcTemplate(JdbcTemplate logJdbcTemplate) {
		this.logJdbcTemplate = logJdbcTemplate;
	}

	public String getInterfaceSequenceName() {
		return interfaceSequenceName;
	}

	public void setInterfaceSequenceName(String interfaceSequenceName) {
		this.interfaceSequenceName = interfaceSequenceName;
	}

	/**
	 * Runs a statement that returns no rows on the legacy data source; same steps as
	 * executeLegacyStatement, but public.
	 */
	public void executeQuery(String query) {
		logger.debug("voy a ejecutar " + query);
		getLegacyJdbcTemplate().execute(query);
		logger.debug("ejecute " + query);
	}
	
}
