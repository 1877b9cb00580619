/*
 * Contract for screens that show or hide a progress indicator and a network configuration alert;
 * PROGRESS_NORMAL and PROGRESS_ALEXA are values for the type argument.
 */
package com.belretec.somfy.view;

public interface ProgressShowable {
    public static final int PROGRESS_NORMAL = 1;
    public static final int PROGRESS_ALEXA = 2;

    public abstract void setImmediateProgressBarVisibility(int visible);
    public abstract void setProgressBarVisibility(int visible, int type);
	public abstract void setProgressBarVisibility(int visible);
    public abstract boolean isProgressBarVisible();
	 public abstract void setNetworkConfigAlertVisible(boolean visible);

}
