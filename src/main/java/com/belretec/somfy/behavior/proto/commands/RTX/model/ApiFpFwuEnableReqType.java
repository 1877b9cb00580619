/*
 * Pairs the enable confirmation with the device notification that follows it. The parser fills the
 * confirmation in place and replaces the notification with a freshly parsed one.
 */
package com.belretec.somfy.behavior.proto.commands.RTX.model;

public class ApiFpFwuEnableReqType
{
	public  ApiFpFwuEnableCfmType apiFpFwuEnableCfmType = new ApiFpFwuEnableCfmType();
	public  ApiFpFwuDeviceNotifyIndType apiFpFwuDeviceNotifyIndType = new ApiFpFwuDeviceNotifyIndType();

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ApiFpFwuEnableCfmType=").append(this.apiFpFwuEnableCfmType).append("\n");
		sb.append("ApiFpFwuDeviceNotifyIndType=").append(this.apiFpFwuDeviceNotifyIndType);
	
		return sb.toString();
	}
}
