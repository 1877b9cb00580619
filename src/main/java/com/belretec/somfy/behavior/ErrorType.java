/*
 * Error kinds, each tied to an Android string resource id; three of them override toString with a
 * fixed English message.
 */
package com.belretec.somfy.behavior;

import com.belretec.somfy.R;

public enum ErrorType {
	/**
	 * ET_NONE keeps the default toString, so it prints its constant name.
	 */
	ET_NONE(R.string.empty),	
	ET_IO(R.string.connection_timeout){
		@Override
		public String toString() {
			return "Error: Connection Timeout";
		}
	},
	ET_PROTO(R.string.message_not_read){
		@Override
		public String toString() {
			return "Error: Message could not be read";
		}
	},
	ET_NOTAVAILABLE(R.string.device_not_available){
		@Override
		public String toString() {
			return "Error: Device not available";
		}
	};

	/**
	 * String resource id passed in by each constant.
	 */
	public int txtResId;
	
	private ErrorType(int txtResId) {
		this.txtResId = txtResId;
	}
}
