package com.belretec.somfy.view.fragment.rts;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareProgressCompleteListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.fragments.SomfyFragments;

public class SetupWizardFragment extends SomfyFragments implements
		View.OnClickListener, WrtsiEvidence.IChromiumSoftApListener, AlertDialog.OnDialogButtonClick,
		FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener,
		IFirmwareUpdateWizardListener, Home.GetFirmwareUpdateAvailDevCountListener,
        WrtsiConfigurator.IListener, WrtsiEvidence.RtxFmuBroadcastReceivedListener,
		WrtsiEvidence.IVerifyDeviceConfigForFwUpdate, IWrtsiManager.IotCommandResponseListener {

    /**
     * getCount returns this value, so a change must be followed by notifyDataSetChanged on the
     * adapter.
     */
    private int pageCount;
    private int wizardScreenType;
    private Handler demoFirmwareUpdateHandler;
    private DemoFirmwareUpdateRunabble demoFirmwareUpdateRunabble;

    private class WizardPagerAdapter extends PagerAdapter {

        // This method get the count of pages.

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * This method called during viewPager.setAdapter & viewPager.setCurrentItem methods called.
         * This method use to add view into the ViewPager.
         *
         * @param container the ViewGroup
         * @param position  view position
         * @return the view
         */

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page;
            // Type 3 builds firmware update pages, type 4 builds update wizard pages, and any
            // other value builds setup step pages.
            if (wizardScreenType == 3) {
                page = getFirmwareUpdateView(position);

            } else if (wizardScreenType == 4) {
                page = getUpdateWizard(position);
            } else page = getStepView(position);

            // Only tablets dim pages, and only while the pager still sits on page 0: every page
            // except the current one is built at half opacity. Firmware update pages (type 3) are
            // never dimmed.
            if (wizardScreenType != 3 && SomfyApplication.IS_TABLET && position != ((ViewPager) container).getCurrentItem() && ((ViewPager) container)
                    .getCurrentItem() == 0) {
                page.setAlpha(0.5f);
            }

            // The page id equals its position, so a page can be looked up by its index.
            page.setId(position);
            ((ViewPager) container).addView(page);

            /*This method should be return the page object created.
            We can do this by way of adding view to our paged adapter: ( ViewPager ) container.addView(page)*/

            return page;
        }

        /**
         * This method is called when the ViewPager wants to remove a page. This method needs to remove the page.
         *
         * @param container the ViewGroup
         * @param position  view position
         * @param object    view object
         */

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
            //Removes the page view from the pager.
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            /*The object must be the same instance as the page view: returns true if they match, false otherwise.*/
            return view == object;
        }
    }

    /**
     * Demo run of the firmware update screens. Step 0 moves to page 1, and step 1 moves to page 2
     * three seconds later. Any other step does nothing.
     */
    private class DemoFirmwareUpdateRunabble implements Runnable {
        int step;

        public void setStep(int step) {
            this.step = step;
        }

        public void run() {
            if (step == 0) {
                getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.GONE);
                // Cancels the pending 10 second callback posted on this text view, so it cannot
                // fire after the demo has moved on.
                getView().findViewById(R.id.firmware_update_please_wait_txt_view).removeCallbacks(firmware10SecRunnable);
                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(1);
                // The same runnable is posted again, so its step must change before the post.
                demoFirmwareUpdateRunabble.setStep(1);
                demoFirmwareUpdateHandler.postDelayed(demoFirmwareUpdateRunabble, 3000L);
            } else if (step == 1) {
                ((ViewPager) getView().findViewById(R.id.setup_wizard_view_pager)).setCurrentItem(2);
            }
        }
    }

    Runnable firmware10SecRunnable = new Runnable() {
        @Override
        public void run() {
            firstStep10SecWaitTriggered = true;
            getView().findViewById(R.id.firmware_update_please_wait_txt_view).setVisibility(View.GONE);

        }
    };
}
