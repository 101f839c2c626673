package com.torletix.interfaces.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one run's data together with the interface metadata that onCall copies onto the message as
 * properties.
 */
public class MessageEnvelope {
	/**
	 * data do envelope
	 */
	private Object data;

	/**
	 * Id da interface
	 */
	private Long idInterface;
	
	private String interfaceCode;
	
	private String countryCode;

	private Long companyCode;
	
	private String description;

	/**
	 * valores de toda la interfaz siendo procesada
	 */
	private ComponentProcessingMessagesSummary stats;

	/**
	 * Tipo de interface: INBOUND/OUTBOUND
	 */
	private interfaceType type;

	/**
	 * Sistema fuente de información para el inbound
	 */
	private String sourceSys;

	/**
	 * Sistema destino de información para el outbound
	 */
	private String targetSys;
	
	/**
	 * Nro. corrida
	 */
	private Integer interfaceRuns;

	/**
	 * Versión del mapeo de la interfaz
	 */
	private String interfaceVersion;
	
	private String interfaceDescriptorName;
	
	private Boolean controlRun;
	
	private Long id;
	
	private int index;

	public MessageEnvelope(Long idInterface, String interfaceCode, interfaceType type, String sourceSys, String targetSys, String countryCode, Long companyCode) {
		super();
		this.idInterface = idInterface;
		this.interfaceCode=interfaceCode;
		this.description="";
		// Every new envelope starts with one row expected.
		this.stats = new ComponentProcessingMessagesSummary(1);
		this.type = type;
		this.sourceSys = sourceSys;
		this.targetSys = targetSys;
		this.countryCode=countryCode;
		this.companyCode=companyCode;
	}
	
	/**
	 * Builds a new envelope with the given data and this envelope's metadata. Description is reset
	 * to the constructor default, and id and index are not carried over.
	 */
	public MessageEnvelope createClone(Object dataForClone){
		MessageEnvelope result=new MessageEnvelope(this.getIdInterface(), this.getInterfaceCode(), this.getType(), this.getSourceSys(), this.getTargetSys(), this.getCountryCode(), this.getCompanyCode());
		result.setInterfaceVersion(this.getInterfaceVersion());
		result.setInterfaceRuns(this.getInterfaceRuns());
		result.setData(dataForClone);
		// The summary object is shared, not copied, so rows counted through a clone update the
		// original's counts too.
		result.setStats(this.getStats());
		result.setInterfaceDescriptorName(this.getInterfaceDescriptorName());
		result.setControlRun(this.getControlRun());
		return result;
	}
	
	/**
	 * Returns a new map on every call. These keys are the property names that templates and later
	 * steps read. Values may be null. Description, id, index, stats, data and descriptor name are
	 * not included.
	 */
	public Map getProperties(){
		HashMap properties=new HashMap();
		properties.put("INTERFACE_CODE", this.getInterfaceCode());
		properties.put("INTERFACE_COMPANY_CODE", this.getCompanyCode());
		properties.put("INTERFACE_COUNTRY_CODE", this.getCountryCode());
		properties.put("INTERFACE_CONTROL_RUN", this.getControlRun());
		properties.put("INTERFACE_ID", this.getIdInterface());
		properties.put("INTERFACE_VERSION", this.getInterfaceVersion());
		// The enum constant itself is stored, not its name.
		properties.put("INTERFACE_TYPE", this.getType());
		properties.put("INTERFACE_SOURCE_SYS", this.getSourceSys());
		properties.put("INTERFACE_TARGET_SYS", this.getTargetSys());
		properties.put("INTERFACE_RUNS", this.getInterfaceRuns());
		return properties;
	}
	
	/**
	 * @return Returns the companyCode.
	 */
	public Long getCompanyCode() {
		return companyCode;
	}

	/**
	 * @param companyCode The companyCode to set.
	 */
	public void setCompanyCode(Long companyCode) {
		this.companyCode = companyCode;
	}

	/**
	 * @return Returns the countryCode.
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * @param countryCode The countryCode to set.
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return Returns the id.
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id The id to set.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return Returns the idInterface.
	 */
	public Long getIdInterface() {
		return idInterface;
	}

	/**
	 * Set the value of idInterface
	 * 
	 * @param newIdInterface
	 *            The new value of idInterface
	 */
	public void setIdInterface(Long newIdInterface) {
		idInterface = newIdInterface;
	}
	
	/**
	 * @return Returns the interfaceCode.
	 */
	public String getInterfaceCode() {
		return interfaceCode;
	}

	/**
	 * Set the value of interfaceCode
	 * 
	 * @param newInterfaceCode
	 *            The new value of interfaceCode
	 */
	public void setInterfaceCode(String newInterfaceCode) {
		this.interfaceCode = newInterfaceCode;
	}

	/**
	 * @return Returns the data.
	 */
	public Object getData() {
		return data;
	}

	/**
	 * Set the value of data
	 * 
	 * @param newData
	 *            The new value of data
	 */
	public void setData(Object newData) {
		this.data = newData;
	}

	/**
	 * @return Returns the stats.
	 */
	public ComponentProcessingMessagesSummary getStats() {
		return stats;
	}

	/**
	 * Set the value of stats
	 * 
	 * @param stats
	 *            The new value of stats
	 */
	public void setStats(ComponentProcessingMessagesSummary stats) {
		this.stats = stats;
	}

	/**
	 * @return Returns the type.
	 */
	public interfaceType getType() {
		return type;
	}

	/**
	 * Set the value of type
	 * 
	 * @param newType
	 *            The new value of type
	 */
	public void setType(interfaceType newType) {
		type = newType;
	}

	/**
	 * @return Returns the interfaceRuns.
	 */
	public Integer getInterfaceRuns() {
		return interfaceRuns;
	}

	/**
	 * Set the value of interfaceRuns
	 * 
	 * @param newInterfaceRuns
	 *            The new value of interfaceRuns
	 */
	public void setInterfaceRuns(Integer newInterfaceRuns) {
		interfaceRuns = newInterfaceRuns;
	}

	/**
	 * @return Returns the interfaceVersion.
	 */
	public String getInterfaceVersion() {
		return interfaceVersion;
	}

	/**
	 * Set the value of interfaceVersion
	 * 
	 * @param newInterfaceVersion
	 *            The new value of interfaceVersion
	 */
	public void setInterfaceVersion(String newInterfaceVersion) {
		interfaceVersion = newInterfaceVersion;
	}

	/**
	 * @return Returns the sourceSys.
	 */
	public String getSourceSys() {
		return sourceSys;
	}

	/**
	 * Set the value of sourceSys
	 * 
	 * @param newSourceSys
	 *            The new value of sourceSys
	 */
	public void setSourceSys(String newSourceSys) {
		sourceSys = newSourceSys;
	}

	/**
	 * @return Returns the targetSys.
	 */
	public String getTargetSys() {
		return targetSys;
	}

	/**
	 * Set the value of targetSys
	 * 
	 * @param newTargetSys
	 *            The new value of targetSys
	 */
	public void setTargetSys(String newTargetSys) {
		targetSys = newTargetSys;
	}
	
	public String getInterfaceDescriptorName() {
		return interfaceDescriptorName;
	}

	public void setInterfaceDescriptorName(String _interfaceDescriptorName) {
		interfaceDescriptorName = _interfaceDescriptorName;
	}
	
	public Boolean getControlRun() {
		return controlRun;
	}

	public void setControlRun(Boolean _controlRun) {
		controlRun = _controlRun;
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int _index) {
		index = _index;
	}
	
	/**
	 * Sets every reference field to null, stats included, so getters return null afterwards. Index
	 * is a primitive and keeps its value.
	 */
	public void clear(){
		companyCode=null;
		controlRun=null;
		countryCode=null;
		data=null;
		description=null;
		id=null;
		idInterface=null;
		interfaceCode=null;
		interfaceDescriptorName=null;
		interfaceRuns=null;
		interfaceVersion=null;
		sourceSys=null;
		stats=null;
		targetSys=null;
		type=null;
	}
	
	/**
	 * Direction of the interface. Subclasses return it from getInterfaceType, and onCall puts it
	 * on each envelope.
	 */
	public enum interfaceType {
		INBOUND, OUTBOUND
	}

}
