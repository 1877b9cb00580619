/*
 * Groups the three parts of an update request in the order the parser reads them from one buffer:
 * confirmation, status indication, then update indication. All three are created up front. The
 * parser fills the first two in place and replaces the third. toString prints each part under its
 * class name.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

public class ApiFpFwuUpdateReqType  {

	

	/*
	typedef struct ApiFpFwuUpdateReqType
	{
	   ApiFpFwuUpdateCfmType   apiFpFwuUpdateCfmType;
	   ApiFpFwuStatusIndType   apiFpFwuStatusIndType;
	   ApiFpFwuUpdateIndType   apiFpFwuUpdateIndType;
	
	} ApiFpFwuUpdateReqType;
	
	 */
	public  ApiFpFwuUpdateCfmType apiFpFwuUpdateCfmType = new ApiFpFwuUpdateCfmType();
	public  ApiFpFwuStatusIndType apiFpFwuStatusIndType= new ApiFpFwuStatusIndType();
	public  ApiFpFwuUpdateIndType apiFpFwuUpdateIndType= new ApiFpFwuUpdateIndType();
	


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ApiFpFwuUpdateCfmType=").append(this.apiFpFwuUpdateCfmType).append("\n");
		sb.append("ApiFpFwuStatusIndType=").append(this.apiFpFwuStatusIndType).append("\n");
		sb.append("ApiFpFwuUpdateIndType=").append(this.apiFpFwuUpdateIndType);
	
		return sb.toString();
	}
	
	
}
