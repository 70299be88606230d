/*
 * Relays widget broadcasts, both the platform's and the custom ones named by the MDESKACTION
 * constants, to lifecycle callbacks, adding a custom flag read from the broadcast's extras. An
 * update with a non-empty id array goes to the two-argument onUpdate when the flag is set and to
 * the standard three-argument onUpdate otherwise. Deleted, enabled and disabled broadcasts reach
 * the flag-taking overloads, which pass to the standard callbacks only for non-custom widgets.
 * Every callback here is empty, so subclasses override whichever path they serve, and unrecognised
 * actions fall through to the base class.
 */
package telecom.mdesk.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 微件更新的客户端广播器,负责在mdesk和其它微件之间进行中转。
 *
 */
public class MdeskAppWidgetClientProvider extends AppWidgetProvider {

    public static final String MDESKACTION_APPWIDGET_DELETED = "telecom.mdesk.appwidget.action.APPWIDGET_DELETED";
    public static final String MDESKACTION_APPWIDGET_ENABLED = "telecom.mdesk.appwidget.action.APPWIDGET_ENABLED";
    public static final String MDESKACTION_APPWIDGET_DISABLED = "telecom.mdesk.appwidget.action.APPWIDGET_DISABLED";
    /**
     * Boolean extra that separates custom widgets from platform ones; a broadcast without it reads
     * as false and so takes the standard path.
     */
    public static final String EXTRA_IS_CUSTOM_APPWIDGET = "mdesk.appwidget.iscustom";

    public MdeskAppWidgetClientProvider() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // 如果action是APPWIDGET_UPDATE,则调用onUpdate
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // getBoolean gives false when the key is missing, so a plain platform update
                // counts as non-custom.
                boolean isCustom = extras.getBoolean(EXTRA_IS_CUSTOM_APPWIDGET);
                // A null or empty id array calls neither onUpdate.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    if (isCustom)
                        this.onUpdate(context, appWidgetIds);
                    else
                        this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                }
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action) || MDESKACTION_APPWIDGET_DELETED.equals(action)) {
            // 如果action是APPWIDGET_DELETED;
            Bundle extras = intent.getExtras();
            // The key check is needed because getInt returns 0 for a missing key, which would be
            // taken for a real widget id 0.
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                boolean isCustom = extras.getBoolean(EXTRA_IS_CUSTOM_APPWIDGET);
                this.onDeleted(context, new int[]{
                        appWidgetId
                }, isCustom);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action) || MDESKACTION_APPWIDGET_ENABLED.equals(action)) {
            Bundle extras = intent.getExtras();
            // Null extras count as non-custom, so the standard onEnabled still runs.
            boolean isCustom = extras == null ? false : extras.getBoolean(EXTRA_IS_CUSTOM_APPWIDGET);
            this.onEnabled(context, isCustom);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action) || MDESKACTION_APPWIDGET_DISABLED.equals(action)) {
            Bundle extras = intent.getExtras();
            boolean isCustom = extras == null ? false : extras.getBoolean(EXTRA_IS_CUSTOM_APPWIDGET);
            this.onDisabled(context, isCustom);
        } else {
            // Any other action is left to the base class dispatch.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

    }

    /**
     * Update hook for custom widgets; it gets no AppWidgetManager because those ids are not the
     * platform's.
     */
    public void onUpdate(Context context, int[] customWidgetIds) {

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    /**
     * A custom delete ends here; only non-custom ids reach the standard onDeleted.
     */
    public void onDeleted(Context context, int[] appWidgetIds, boolean isCustom) {
        if (!isCustom)
            onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
    }

    public void onEnabled(Context context, boolean isCustom) {
        if (!isCustom)
            onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
    }

    public void onDisabled(Context context, boolean isCustom) {
        if (!isCustom)
            onDisabled(context);
    }
}
