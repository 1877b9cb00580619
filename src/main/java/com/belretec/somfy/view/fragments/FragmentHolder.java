/*
 * Routes screen changes in the activity's top-level fragment container through static helpers,
 * keyed by the FragmentTags enum. Each tag's name() serves both as the fragment's tag and as its
 * back stack entry name. setFragment builds the fragment for a tag and commits a replace, add or
 * remove transaction. The other helpers read the top back stack entry to find the current
 * fragment, then forward back presses, service binding and connection events to it. On tablets,
 * setSubFragment fills a side container, and unsaved scene or schedule settings hold navigation
 * behind a save-confirm alert. setContainer must run first, because setFragment and setViewPadding
 * use the container id it stores in shared static state.
 */
package com.belretec.somfy.view.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mirivel.somfy.SomfyApplication;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiMyLinkScreen;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;
import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.fragment.rts.RTSProgrammingSettings;
import com.belretec.somfy.view.fragment.rts.SetupWizardFragment;
import com.belretec.somfy.view.fragments.home.ChannelFragment;
import com.belretec.somfy.view.fragments.home.RecentlyUsedSceneScheduleFragment;
import com.belretec.somfy.view.fragments.home.RemoteControlFragment;
import com.belretec.somfy.view.fragments.home.WrtsiFragment;
import com.belretec.somfy.view.fragments.scenes.ScenesListFragment;
import com.belretec.somfy.view.fragments.scenes.ScenesSetting;
import com.belretec.somfy.view.fragments.schedules.TimeDaySettingsFragment;
import com.belretec.somfy.view.fragments.schedules.TimedEventDaySelectFragment;
import com.belretec.somfy.view.fragments.schedules.TimedEventListFragment;
import com.belretec.somfy.view.fragments.schedules.TimedEventSetting;
import com.belretec.somfy.view.settings.AlexaPossibleCommandFragment;
import com.belretec.somfy.view.settings.AlexaSetupWizardFragment;
import com.belretec.somfy.view.settings.AlexaSupportFragment;
import com.belretec.somfy.view.settings.AlexaUpdateConfigurationFragment;
import com.belretec.somfy.view.settings.CloudIntegrationFragment;
import com.belretec.somfy.view.settings.FirmwareRemainderNewFragment;
import com.belretec.somfy.view.settings.IntegrationFlatformSelectFragment;
import com.belretec.somfy.view.settings.IntegrationReportFragment;
import com.belretec.somfy.view.settings.LanguageSettingsFragment;
import com.belretec.somfy.view.settings.MyLinkInfoFragment;
import com.belretec.somfy.view.settings.RTXIntegerationFragment;
import com.belretec.somfy.view.settings.RestoreMyLinkFragment;
import com.belretec.somfy.view.settings.SafetyInstructionsFragment;
import com.belretec.somfy.view.settings.SendLogsFragment;
import com.belretec.somfy.view.settings.UpdateFirmwareFragment;
import com.belretec.somfy.view.settings.UpdateMobilePinFragment;

public class FragmentHolder {
    /**
     * Screen identifiers, where each constant's name() becomes the fragment tag and the back stack
     * entry name. Several constants map to the same fragment class in setFragment, for example
     * WrtsiNetworkSettingsFragment, WrtsiEditScreen and WrtsiRestoreScreen, so the tag rather than
     * the class tells those screens apart in lookups.
     */
    public enum FragmentTags {
        DeviceFragment,
        ChannelFragment,
        RemoteControlFragment,
        SceneFragment,
        SceneSettingsFragment,
        SceneAddCommentsFragment,
        ScheduleFragment,
        ScheduleSettingsFragment,
        ScheduleAddSceneFragment,
        ScheduleTimeDaySettings,
        ScheduleDaySelectFragment,
        StartSetupWizardFragment,
        WrtsiNetworkSettingsFragment,
        WrtsiMyLinkNamingFragment,
        WrtsiEditScreen,
        WrtsiRestoreScreen,
        RTSProgrammingFragment,
        RTSProgrammingWizardFragment,
        DeviceSelectFragment,
        InfoMyLinkFragment,
        EditMyLinkFragment,
        MobilePinFragment,
        UpdateFirmwareFragment,
        AddMyLinkFragment,
        RestoreMyLinkFragment,
        SendLogsFragment,
        RecentSceneSchedule,
        LanguageSettingsFragment,
        MyLinkUpgradeWizard,
        FirmwareUpdateWizard,
        FirmwareReminderFragment,
        SafetyInstructionFragment,
        RtxIntegrationFragment,
        RtxIntegrationReportFragment,
        AlexaLoginFragment,
        AlexaUpdateConfigurationFragment,
        AlexaSupportFragment,
        AlexaPossibleCommandFragment,
        IntegrationSelectFlatformFragment,
        CloudIntegrationFragment
    }

    /**
     * How setFragment places the new fragment. replace swaps the container contents. add hides the
     * fragment named by the top back stack entry and stacks the new one over it. remove replaces
     * the container and also removes the fragment named by the top back stack entry.
     */
    public enum ActionType {
        replace,
        add,
        remove
    }

    public static final String ARGS_SHOW_MYLINK_KEY = "ShowMyLink";
    private static final String LOGTAG = "FragmentHolder";
    /**
     * Id of the top-level container, set by setContainer. It stays 0 until then, so setFragment
     * and setViewPadding depend on setContainer having been called.
     */
    private static int FRAGMENT_CONTAINER_ID;
    private static String ALERT_TAG = "Save_Commit_Alert_Tag";

    /**
     * Set fragment container id
     *
     * @param fragmentContainerId id of fragment container
     */
    public static void setContainer(int fragmentContainerId) {
        FRAGMENT_CONTAINER_ID = fragmentContainerId;
    }

    /**
     * This is the central function that shall be used to manipulate fragments in the top level fragment container.
     *
     * @param activity   the Activity in which the function shall operate, this will be the Home activity
     * @param args       Arguments to send to the fragment when it is created, may be null
     * @param fragment   the Fragment that shall be operated on
     * @param animation  whether to animate the transition to and from this fragment
     * @param actionType the actions the function should undertake on the fragment
     * @param backstack  whether to give this fragment an entry in the backstack
     * @return true if fragment was changed, otherwise false.
     */
    public static boolean setFragment(FragmentActivity activity, Bundle args, FragmentTags fragment, boolean animation,
                                      ActionType actionType, boolean backstack) {
        // With no activity, false is returned before any view, menu or transaction is touched.
        if (activity == null) return false;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // On tablets, scene or schedule settings that refuse to be left intercept the navigation.
        // The settings fragment shows a save-confirm alert that receives the requested tag, args,
        // animation and backstack values, the sliding menu is closed, and false is returned
        // without committing anything. The scene check runs first, so at most one alert is shown.
        // The activity is cast to Home here, so on tablets it must be one.
        if (SomfyApplication.IS_TABLET) {
            if (checkSceneDataChanged(fragmentManager, fragment, args, animation, backstack)) {
                Home home = (Home) activity;
                if (home.slidingmenu.isMenuShowing()) {
                    home.slidingmenu.toggle();
                }
                return false;
            } else if (checkScheduleDataChanged(fragmentManager, fragment, args, animation, backstack)) {
                Home home = (Home) activity;
                if (home.slidingmenu.isMenuShowing()) {
                    home.slidingmenu.toggle();
                }
                return false;
            }
        }

        /* to set default state for root fragment view*/
        if (activity.findViewById(R.id.firmware_wizard_view_pager_container) != null) {
            if (fragment.equals(FragmentTags.FirmwareReminderFragment)
                    || fragment.equals(FragmentTags.FirmwareUpdateWizard)
                    || fragment.equals(FragmentTags.MyLinkUpgradeWizard)) {
                activity.findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.VISIBLE);
                /* remove the fragment currently tagged on the wizard container */
                if (activity.findViewById(R.id.firmware_wizard_view_pager_container).getVisibility() == View.VISIBLE) {
                    String wizardTag = (String) activity.findViewById(R.id.firmware_wizard_view_pager_container).getTag();
                    if (wizardTag != null) {
                        removeFragment(fragmentManager, wizardTag);
                    }
                }
            } else {
                activity.findViewById(R.id.firmware_wizard_view_pager_container).setVisibility(View.GONE);
            }
        }
        // The four animations cover enter, exit, pop-enter and pop-exit, so going back from this
        // entry is animated too. Transition 0 means no transition.
        if (animation) {
            fragmentTransaction.setCustomAnimations(R.anim.left_to_right_enter, R.anim.right_to_left_enter, R.anim.left_to_right_exit, R.anim.right_to_left_exit);
        } else {
            fragmentTransaction.setTransition(0);
        }

        SomfyFragments frag = null;
        // An existing fragment with the same tag survives only for tags the switch below does not
        // handle, namely EditMyLinkFragment and RecentSceneSchedule. Every other tag gets a new
        // instance from the switch, which overwrites this lookup. SceneAddCommentsFragment is
        // excluded from the lookup.
        if (fragmentManager.findFragmentByTag(fragment.name()) != null && fragment != FragmentTags.SceneAddCommentsFragment) {
            frag = (SomfyFragments) fragmentManager.findFragmentByTag(fragment.name());
        }

        /* Hide the right fragment parent layout when changing the top level fragment. */
        if (fragment != FragmentTags.MyLinkUpgradeWizard) {
            if (activity.findViewById(R.id.right_fragment_parent_lyt) != null
                    && fragment != FragmentTags.DeviceFragment && fragment != FragmentTags.SceneFragment
                    && fragment != FragmentTags.ScheduleFragment) {
                activity.findViewById(R.id.right_fragment_parent_lyt).setVisibility(View.GONE);
            }
        }
        // Maps each tag to a new fragment instance. Tags that share a class, such as the four tags
        // built as SetupWizardFragment, differ only by the tag and args they are committed with.
        switch (fragment) {
            case DeviceFragment:
                frag = new WrtsiFragment();
                break;
            case ChannelFragment:
                frag = new ChannelFragment();
                break;
            case RemoteControlFragment:
                frag = new RemoteControlFragment();
                break;
            case SceneFragment:
                frag = new ScenesListFragment();
                break;
            case SceneSettingsFragment:
                frag = new ScenesSetting();
                break;
            case SceneAddCommentsFragment:
                frag = new ChannelFragment();
                break;
            case ScheduleFragment:
                frag = new TimedEventListFragment();
                break;
            case ScheduleSettingsFragment:
                frag = new TimedEventSetting();
                break;
            case ScheduleAddSceneFragment:
                frag = new ScenesListFragment();
                break;
            case ScheduleTimeDaySettings:
                frag = new TimeDaySettingsFragment();
                break;
            case ScheduleDaySelectFragment:
                frag = new TimedEventDaySelectFragment();
                break;
            case StartSetupWizardFragment:
                frag = new SetupWizardFragment();
                break;
            case WrtsiNetworkSettingsFragment:
                frag = new WrtsiNetworkSettingsFragment();
                break;
            case WrtsiEditScreen:
                frag = new WrtsiNetworkSettingsFragment();
                break;
            case WrtsiRestoreScreen:
                frag = new WrtsiNetworkSettingsFragment();
                break;
            case WrtsiMyLinkNamingFragment:
                frag = new WrtsiMyLinkScreen();
                break;
            case RTSProgrammingFragment:
                frag = new RTSProgrammingSettings();
                break;
            case RTSProgrammingWizardFragment:
                frag = new SetupWizardFragment();
                break;
            case InfoMyLinkFragment:
                frag = new MyLinkInfoFragment();
                break;
            case MobilePinFragment:
                frag = new UpdateMobilePinFragment();
                break;
            case UpdateFirmwareFragment:
                frag = new UpdateFirmwareFragment();
                break;
            case AddMyLinkFragment:
                frag = new WrtsiMyLinkScreen();
                break;
            case RestoreMyLinkFragment:
                frag = new RestoreMyLinkFragment();
                break;
            case DeviceSelectFragment:
                frag = new WrtsiFragment();
                break;
            case SendLogsFragment:
                frag = new SendLogsFragment();
                break;
            case LanguageSettingsFragment:
                frag = new LanguageSettingsFragment();
                break;
            case MyLinkUpgradeWizard:
                frag = new SetupWizardFragment();
                break;
            case FirmwareUpdateWizard:
                frag = new SetupWizardFragment();
                break;
            case FirmwareReminderFragment:
                frag = new FirmwareRemainderNewFragment();
                break;
            case SafetyInstructionFragment:
                frag = new SafetyInstructionsFragment();
                break;
            case RtxIntegrationFragment:
                frag = new RTXIntegerationFragment();
                break;
            case AlexaLoginFragment:
                frag = new AlexaSetupWizardFragment();
                break;
            case RtxIntegrationReportFragment:
                frag = new IntegrationReportFragment();
                break;
            case AlexaUpdateConfigurationFragment:
                frag = new AlexaUpdateConfigurationFragment();
                break;
            case AlexaSupportFragment:
                frag = new AlexaSupportFragment();
                break;
            case AlexaPossibleCommandFragment:
                frag = new AlexaPossibleCommandFragment();
                break;
            case IntegrationSelectFlatformFragment:
                frag = new IntegrationFlatformSelectFragment();
                break;
            case CloudIntegrationFragment:
                frag = new CloudIntegrationFragment();
                break;
        }

        // Reached only for EditMyLinkFragment or RecentSceneSchedule when no fragment with that
        // tag exists yet. In that case nothing is committed and false is returned.
        if (frag == null) return false;

        // When args is null no arguments are set, so a reused fragment keeps the ones it already
        // had.
        if (args != null) {
            frag.setArguments(args);       // Set the arguments to the fragment.
        }
        if (actionType == ActionType.replace)
            fragmentTransaction.replace(FRAGMENT_CONTAINER_ID, frag, fragment.name());
        else if (actionType == ActionType.add) {
            // Requires a non-empty back stack. The top entry's name is taken as the tag of the
            // fragment to hide. That fragment stays in the manager with its state and can be shown
            // again when this transaction is popped.
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            String backStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            SomfyLog.d("Sempercon", "hide fragment=" + backStackTag);
            fragmentTransaction.hide(fragmentManager.findFragmentByTag(backStackTag));
            fragmentTransaction.add(FRAGMENT_CONTAINER_ID, frag, fragment.name());
        } else if (actionType == ActionType.remove) {
            // Also requires a non-empty back stack. The new fragment replaces the container
            // contents, and the fragment named by the top entry is removed in the same transaction
            // when one is found.
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            String backStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
            fragmentTransaction.replace(FRAGMENT_CONTAINER_ID, frag, fragment.name());
            Fragment fragmenttobeRemoved = fragmentManager.findFragmentByTag(backStackTag);
            if (fragmenttobeRemoved != null) {
                fragmentTransaction.remove(fragmenttobeRemoved);
            }
        }
        // Naming the entry after the tag keeps the rule the other helpers rely on: the top entry's
        // name finds the current fragment through findFragmentByTag.
        if (backstack) fragmentTransaction.addToBackStack(fragment.name());
        // Allow the commit even after the activity state has been saved.
        fragmentTransaction.commitAllowingStateLoss();
        // commitAllowingStateLoss only schedules the transaction, so the logged count may not yet
        // include the entry just added.
        SomfyLog.d(LOGTAG, "Fragment Tag=" + fragment.name() + " Fragment count=" + fragmentManager.getBackStackEntryCount());

        return true;
    }


    /**
     * Fills a given container, such as the tablet right-hand panel, with ChannelFragment,
     * ScenesSetting, TimedEventSetting or RecentlyUsedSceneScheduleFragment, and ignores any other
     * tag. Unlike setFragment, it never animates or adds a back stack entry, so back presses do
     * not undo it.
     */
    public static void setSubFragment(int fragmentContainerId, FragmentManager fragmentManager, FragmentTags fragmentTag, Bundle args) {
        SomfyLog.d(LOGTAG, "setSubFragment - fragmentTag : " + fragmentTag);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SomfyFragments frag = null;

        if (fragmentTag == FragmentTags.ChannelFragment) {
            frag = new ChannelFragment();
        } else if (fragmentTag == FragmentTags.SceneSettingsFragment) {
            frag = new ScenesSetting();
        } else if (fragmentTag == FragmentTags.ScheduleSettingsFragment) {
            frag = new TimedEventSetting();
        } else if (fragmentTag == FragmentTags.RecentSceneSchedule) {
            frag = new RecentlyUsedSceneScheduleFragment();
        }

        if (frag == null) return;
        // args may be null here and is passed on as it is.
        frag.setArguments(args);
        fragmentTransaction.replace(fragmentContainerId, frag, fragmentTag.name());
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Returns true for exactly the four tags setSubFragment can place. fragmentTag must not be
     * null, since equals is called on it.
     */
    public static boolean checkIsSubFragment(String fragmentTag) {
        if (fragmentTag.equals(FragmentTags.ChannelFragment.name())
                || fragmentTag.equals(FragmentTags.SceneSettingsFragment.name())
                || fragmentTag.equals(FragmentTags.ScheduleSettingsFragment.name())
                || fragmentTag.equals(FragmentTags.RecentSceneSchedule.name())) {
            return true;
        }
        return false;
    }


    /**
     * Pads the container's parent view on the left and right by the tablet_fragment_margin
     * dimension, or clears all its padding. Does nothing when the activity is null or the
     * container id is not found among its views.
     */
    public static void setViewPadding(FragmentActivity activity, boolean addPadding) {
        if (activity == null) return;
        if (activity.findViewById(FRAGMENT_CONTAINER_ID) != null) {
            View fragmentContainer = (View) activity.findViewById(FRAGMENT_CONTAINER_ID).getParent();
            if (addPadding) {
                int padding = activity.getResources().getDimensionPixelOffset(R.dimen.tablet_fragment_margin);
                fragmentContainer.setPadding(padding, 0, padding, 0);
            } else {
                fragmentContainer.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Jumps to the DeviceFragment screen without animation and with a back stack entry, and marks
     * it selected in the left menu when the activity is Home.
     */
    public static void moveToRemoteFragment(FragmentActivity activity, Bundle args) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // With one entry or none, the method returns early and leaves the current screen in place.
        if (fragmentManager.getBackStackEntryCount() <= 1)
            return;

        setFragment(activity, args, FragmentTags.DeviceFragment, false, ActionType.replace, true);
        if (activity instanceof Home) {
            // Updating the static selected tag lets the menu-root check in onBackButtonClicked
            // treat DeviceFragment as the current menu screen.
            RemoteLeftMenuFragment.selectedMenuTag = FragmentTags.DeviceFragment.name();
            ((Home) activity).setSelectedMenuOption(FragmentTags.DeviceFragment.name());
        }
    }

    /**
     * Tells the fragment named by the top back stack entry that the service is bound. Nothing
     * happens when the stack is empty or no fragment carries that tag.
     */
    public static void setServiceBounded(FragmentManager fragmentManager) {
        int backstackCount = fragmentManager.getBackStackEntryCount();
        if (backstackCount == 0)
            return;
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        String backStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
        Log.d(LOGTAG, backStackEntryCount + "--setServiceBounded-->" + backStackTag);
        SomfyFragments lastFragment = (SomfyFragments) fragmentManager.findFragmentByTag(backStackTag);
        if (lastFragment != null)
            lastFragment.onServiceBounded();
    }

    /**
     * Handles a back press, checking in this order. First it toggles the sliding menu when the top
     * entry is the selected menu screen. Next, for the firmware update wizard, it confirms or
     * toggles the menu. Otherwise it closes an open menu, or else pops, jumps to DeviceFragment,
     * or asks for confirmation when the fragment refuses to leave.
     */
    public static void onBackButtonClicked(FragmentActivity activity, boolean moveToRemote) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int backstackCount = fragmentManager.getBackStackEntryCount();
        if (backstackCount == 0)
            return;
        String backStackTag = null;
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        FragmentManager.BackStackEntry backstackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
        if (backstackEntry == null) {
            return;
        }
        backStackTag = backstackEntry.getName();
        SomfyFragments lastFragment = (SomfyFragments) fragmentManager.findFragmentByTag(backStackTag);

        // always hide the keyboard before leaving the fragment
        if (lastFragment != null && lastFragment.getView() != null) {
            // Hides the soft keyboard using the leaving fragment's window token, so it does not
            // stay open over the next screen.
            InputMethodManager imm = (InputMethodManager) lastFragment.getActivity().getSystemService(activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(lastFragment.getView().getWindowToken(), 0);
        }

        // When the top entry is the screen currently selected in the left menu, back toggles the
        // sliding menu instead of popping. WrtsiNetworkSettingsFragment, WrtsiEditScreen and
        // AlexaLoginFragment are excluded, and so is any call with moveToRemote true; these fall
        // through to the handling below.
        if (RemoteLeftMenuFragment.selectedMenuTag != null && backStackTag.equals(RemoteLeftMenuFragment.selectedMenuTag)
                && !backStackTag.equals(FragmentTags.WrtsiNetworkSettingsFragment.name())
                && !backStackTag.equals(FragmentTags.WrtsiEditScreen.name())
                && !backStackTag.equals(FragmentTags.AlexaLoginFragment.name())
                && !moveToRemote) {
            if (lastFragment != null) {
                ((Home) lastFragment.getActivity()).slidingmenu.toggle();
            }
            return;
        }

        // The firmware update wizard is never popped here. While updateInProgress is set, the
        // fragment shows its confirm alert. Otherwise the menu is toggled only when the activity
        // is Home and isFromAddDevice is false.
        if (backStackTag.equals(FragmentTags.FirmwareUpdateWizard.name())) {
            // For the update wizard, only toggle the menu unless an update is in progress.
            if (lastFragment instanceof SetupWizardFragment) {
                if (((SetupWizardFragment) lastFragment).updateInProgress) {
                    lastFragment.showMoveBackConfirmAlert();
                } else {
                    if (lastFragment.getActivity() instanceof Home && !((SetupWizardFragment) lastFragment).isFromAddDevice) {
                        ((Home) lastFragment.getActivity()).slidingmenu.toggle();
                    }
                }
            }
        } else if (lastFragment != null) {
            // Close the sliding menu first if it is showing
            if (activity instanceof Home) {
                // An open sliding menu uses up the back press: it is closed and the fragment
                // stays.
                Home home = (Home) activity;
                if (home.slidingmenu.isMenuShowing()) {
                    home.slidingmenu.toggle();
                    return;
                }
            }

            // When canMoveToPreviousFragment is false, the fragment shows its own alert instead of
            // being left. For example, with moveToRemote true and top tag SendLogsFragment, the
            // app goes to DeviceFragment. With top tag ChannelFragment it pops one entry instead,
            // since shouldMoveToRemoteFragment returns false for that tag.
            if (lastFragment.canMoveToPreviousFragment()) {
                if (moveToRemote && shouldMoveToRemoteFragment(backStackTag)) {
                    moveToRemoteFragment(activity, null);
                } else {
                    fragmentManager.popBackStack();
                }
            } else {
                lastFragment.showMoveBackConfirmAlert();
            }
        }
    }

    /**
     * Should not go back to deviceRemoteFragment for some fragments.
     */
    private static boolean shouldMoveToRemoteFragment(String backStackTag) {
        // Returns false for the ten listed tags, so a back press with moveToRemote pops these one
        // level instead of jumping to DeviceFragment. Any other tag returns true.
        return !(backStackTag.equals(FragmentTags.SceneSettingsFragment.name())
                || backStackTag.equals(FragmentTags.ScheduleSettingsFragment.name())
                || backStackTag.equals(FragmentTags.RemoteControlFragment.name())
                || backStackTag.equals(FragmentTags.ScheduleTimeDaySettings.name())
                || backStackTag.equals(FragmentTags.ChannelFragment.name())
                || backStackTag.equals(FragmentTags.SceneAddCommentsFragment.name())
                || backStackTag.equals(FragmentTags.ScheduleDaySelectFragment.name())
                || backStackTag.equals(FragmentTags.AlexaUpdateConfigurationFragment.name())
                || backStackTag.equals(FragmentTags.AlexaSupportFragment.name())
                || backStackTag.equals(FragmentTags.AlexaPossibleCommandFragment.name()));
    }

    /**
     * Forwards msg to the top back stack fragment only when it implements
     * Home.OnConnectionChangedListener. The instanceof check also skips a missing fragment or an
     * empty lookup.
     */
    public static void setDevConnectionChanged(FragmentManager fragmentManager, String msg) {
        String backStackTag = null;
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount == 0)
            return;

        backStackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
        SomfyFragments lastFragment = (SomfyFragments) fragmentManager.findFragmentByTag(backStackTag);
        if (lastFragment instanceof Home.OnConnectionChangedListener)
            ((Home.OnConnectionChangedListener) lastFragment).onConnectionChanged(msg);

    }

    // Pops every back stack entry when more than one is present
    public static void removeAllFragments(FragmentManager fragmentManager) {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount <= 1) return;
        // Walks from the top entry down. Popping entry i inclusively leaves entries 0 to i-1 in
        // place, so index i-1 is still valid on the next pass. For example, with three entries it
        // pops indexes 2, 1 and 0 by id, each synchronously.
        for (int i = backStackEntryCount - 1; i >= 0; i--) {
            fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }


    /**
     * Returns true, and shows the ScenesSetting save-confirm alert carrying the requested
     * navigation, when a ScenesSetting tagged SceneSettingsFragment exists and
     * canMoveToPreviousFragment is false. setFragment then stops without committing.
     */
    public static boolean checkSceneDataChanged(FragmentManager fragmentManager, FragmentTags fragment, Bundle args,
                                                boolean animation, boolean backstack) {
        SomfyFragments activeFragment = (SomfyFragments) fragmentManager.findFragmentByTag(FragmentTags.SceneSettingsFragment.name());
        if (activeFragment != null && (activeFragment instanceof ScenesSetting)) {
            if (!activeFragment.canMoveToPreviousFragment()) {
                ((ScenesSetting) activeFragment).showSceneSaveConfirmAlert(
                        fragment, args, animation, backstack, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Same check for a TimedEventSetting under the ScheduleSettingsFragment tag. Its alert
     * receives the same four navigation values.
     */
    public static boolean checkScheduleDataChanged(FragmentManager fragmentManager, FragmentTags fragment, Bundle args, boolean animation, boolean backstack) {
        SomfyFragments activeFragment = (SomfyFragments) fragmentManager.findFragmentByTag(FragmentTags.ScheduleSettingsFragment.name());
        if (activeFragment != null && (activeFragment instanceof TimedEventSetting)) {
            if (!activeFragment.canMoveToPreviousFragment()) {
                ((TimedEventSetting) activeFragment).showScheduleSaveConfirmAlert(fragment, args, animation, backstack);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the scene check for quitting the app. It passes no target tag or args and true as the
     * last flag, where checkSceneDataChanged passes false. Returns true only when the alert was
     * shown.
     */
    public static boolean canQuitApp(FragmentManager fragmentManager) {
        SomfyFragments activeFragment = (SomfyFragments) fragmentManager.findFragmentByTag(FragmentTags.SceneSettingsFragment.name());
        if (activeFragment != null && (activeFragment instanceof ScenesSetting)) {
            if (!activeFragment.canMoveToPreviousFragment()) {
                ((ScenesSetting) activeFragment).showSceneSaveConfirmAlert(
                        null, null, false, false, true);
                return true;
            }
        }
        return false;
    }

    /**
     * True only when a fragment with this tag exists and is visible, and the right-hand panel
     * exists in its activity and is VISIBLE. A null manager or an unknown tag gives false.
     */
    public static boolean checkSubFragmentIsActive(FragmentManager fragmentManager, String fragmentTag) {
        if (fragmentManager == null) return false;
        boolean isTabletViewActive = false;
        Fragment activeFragment = fragmentManager.findFragmentByTag(fragmentTag);
        if(activeFragment != null) {
            boolean rightFragmentParent = activeFragment.getActivity().findViewById(R.id.right_fragment_parent_lyt) != null
                    && (activeFragment.getActivity().findViewById(R.id.right_fragment_parent_lyt).getVisibility() == View.VISIBLE);
            isTabletViewActive = fragmentManager.findFragmentByTag(fragmentTag).isVisible() && rightFragmentParent;
        }

        return isTabletViewActive;
    }

    /**
     * Removes a fragment in two steps. First, the back stack entry is popped only when it is the
     * top entry and is named fragmentTag; lower entries with that name are left alone.
     * popBackStack is queued rather than run at once, so the fragment found by tag is also removed
     * in a separate transaction.
     */
    public static void removeFragment(FragmentManager fragmentManager, String fragmentTag) {
       if (fragmentManager == null)
            return;

        // remove it from backstack if it is there
        int count = fragmentManager.getBackStackEntryCount();
        if(count > 0) {
            FragmentManager.BackStackEntry tagEntry = fragmentManager.getBackStackEntryAt(count - 1);
            if(tagEntry != null) {
                String tagName = tagEntry.getName();
                if(fragmentTag.equals(tagName)) {
                    fragmentManager.popBackStack(tagName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }
        // now remove the fragment by tag
        Fragment activeFragment = fragmentManager.findFragmentByTag(fragmentTag);
        if(activeFragment != null) {
            fragmentManager.beginTransaction().remove(activeFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Returns the fragment named by the top back stack entry, or null when the stack is empty or
     * no fragment has that tag. Fragments placed with setSubFragment never appear here, since they
     * get no back stack entry.
     */
    public static Fragment getLastVisibleFragment(FragmentManager fragmentManager) {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount == 0)
            return null;
        String backstackTag = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1).getName();
        return fragmentManager.findFragmentByTag(backstackTag);
    }
}
