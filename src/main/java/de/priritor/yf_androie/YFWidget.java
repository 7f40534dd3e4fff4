/*
 * Base for home-screen widgets: subclasses give a layout and fill a RemoteViews in updateWidget,
 * and the base pushes the result to every instance of the concrete subclass. This happens on
 * scheduled updates and on each broadcast the provider receives. Helpers set the app icon to open
 * StatusActivity and choose a state icon from EMS that fires a toggle broadcast. Another helper
 * renders an up/down bandwidth diagram into a bitmap. Diagram views are cached in a static
 * SparseArray by view id, so add-values broadcasts extend an existing diagram while refresh and
 * update broadcasts rebuild it from EMS history.
 */
package de.priritor.yf_androie;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.widget.RemoteViews;

import de.priritor.Log;
import de.priritor.emsc.EMS;

import java.util.Iterator;
import java.util.List;

public abstract class YFWidget extends AppWidgetProvider {
    /**
     * Set on the first call to setStatusIndicatorImageViewAccordingToState on this provider
     * object; later calls on it only change the icon and attach no click intent.
     */
    boolean alreadyDone = false;
	
	/**
	 * Shared by all subclasses and keyed by the id of the view showing the diagram; every access
	 * synchronizes on the array itself.
	 */
	protected static final SparseArray<DoubleBandwidthDiagramView> bwviews = new SparseArray<DoubleBandwidthDiagramView>(); 
	
	public static final String ACTION_UPDATE_WIDGETS_CONNECTION_STATE = "de.priritor.yf_androie.ACTION_UPDATE_WIDGETS_CONNECTION_STATE";
	
	public static final String ACTION_UPDATE_WIDGETS_BANDWIDTH_REFRESH = "de.priritor.yf_androie.ACTION_UPDATE_WIDGETS_BANDWIDTH_REFRESH";
	
	public static final String ACTION_UPDATE_WIDGETS_BANDWIDTH_ADD_VALUES = "de.priritor.yf_androie.ACTION_UPDATE_WIDGETS_BANDWIDTH_ADD_VALUES";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

        // The intent is null here, which setBandwidthDisplay treats as a refresh.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
        updateWidget(context, null, views);
        
        pushOutToWidgetInstances(appWidgetManager, appWidgetIds, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// For an APPWIDGET_UPDATE intent the base class calls onUpdate, so those widgets are
		// updated once with the intent's ids and again below with all ids.
		super.onReceive(context, intent);
        
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
        updateWidget(context, intent, views);

		ComponentName thisWidget = new ComponentName(context, getClass());
	    AppWidgetManager manager = AppWidgetManager.getInstance(context);
	    try {
	    	// The component is the concrete subclass, so only that widget type's instances are
	    	// updated.
	    	pushOutToWidgetInstances(manager, manager.getAppWidgetIds(thisWidget), views);
		} catch (SecurityException e) {
			Log.getLog().error("caught SecurityException looking for widget instances");
		}
	}
	
	private void pushOutToWidgetInstances(AppWidgetManager manager, int[] allWidgetIds, RemoteViews views) {
	    for (int appWidgetId : allWidgetIds) {
	        manager.updateAppWidget(appWidgetId, views);
	    }
	}
	
	/**
	 * intent is null when called from onUpdate; views is a fresh RemoteViews built from getLayout.
	 */
	protected abstract void updateWidget(Context context, Intent intent, RemoteViews views);
	
	protected abstract int getLayout();

	protected final void setYFIconImageView(Context context, RemoteViews views, int YFIconImageViewId) {
        try {
		    views.setImageViewResource(YFIconImageViewId, R.drawable.icon);
		    
	        Intent launchAppIntent = new Intent(context, StatusActivity.class);
	        views.setOnClickPendingIntent(YFIconImageViewId,
	                PendingIntent.getActivity(context, 0, launchAppIntent, 0));
		} catch (SecurityException e) {
			Log.getLog().error("security exception in widget code, cannot start status activity");
		}
	}

	protected final void setStatusIndicatorImageViewAccordingToState(Context context, RemoteViews views, int statusIndicatorImageViewId) {
        EMS instance = EMS.instance;
        // With no EMS instance the state is 0, shown as closed; values 0 to 3 choose an icon, and
        // any other value keeps the closed icon.
        int state = instance != null ? instance.figureOutState() : 0;
        
        int stateIcon = R.drawable.icon_closed;
        switch (state) {
            case 0: stateIcon = R.drawable.icon_closed; break;
            case 1: stateIcon = R.drawable.icon_connecting; break;
            case 2: stateIcon = R.drawable.icon_open; break;
            case 3: stateIcon = R.drawable.icon_openvpn; break;
        }
        views.setImageViewResource(statusIndicatorImageViewId, stateIcon);
        
        if (!alreadyDone) {
	        alreadyDone = true;
	        
	        try {
				Intent startStopToggleIntent = new Intent(VpnControl.ACTION_TOGGLE_CONNECTION);
				PackageManager packageManager = context.getPackageManager();
				List<ResolveInfo> allBroadcastReceivers = packageManager.queryBroadcastReceivers(startStopToggleIntent, 0);
				// At least one receiver must be registered for the toggle action; only
				// SecurityException is caught around this.
				ResolveInfo firstHit = allBroadcastReceivers.get(0);
				// An explicit component sends the broadcast to that one receiver, the first match
				// returned.
				startStopToggleIntent.setComponent(new ComponentName(firstHit.activityInfo.applicationInfo.packageName,
																	 firstHit.activityInfo.name));
				views.setOnClickPendingIntent(statusIndicatorImageViewId,
				        PendingIntent.getBroadcast(context, 0, startStopToggleIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			} catch (SecurityException e) {
				Log.getLog().error("unable to add connection toggle functionality to widget, SecurityException -- probably a bug in your Android version");
			}
        }
	}
	
	private DoubleBandwidthDiagramView getDoubleBandwidthDiagramView(Context context, int width, int height, int viewId, boolean doInitialize) {
        DoubleBandwidthDiagramView retVal = null;
        // Initializing skips the lookup, so a fresh view always replaces any cached one for this
        // id.
        if (!doInitialize) {
	        synchronized (bwviews) {
	            retVal = bwviews.get(viewId);
	        }
        }
        if (retVal == null) {
            
            // Without a running EMS both history iterators are passed as null.
            Iterator<Integer> historicUpRates = null;
            Iterator<Integer> historicDownRates = null;
            EMS instance = EMS.instance;
            if (instance != null) {
                historicUpRates = instance.getHistoricSendRates();
                historicDownRates = instance.getHistoricReceiveRates();
            }

            retVal = new DoubleBandwidthDiagramView(context, width, height, historicUpRates, historicDownRates);
            // 4096<<10 is 4,194,304, the diagram's maximum value.
            retVal.setMaximumValue(4096<<10);
            retVal.setFrame(true);

            synchronized (bwviews) {
                bwviews.put(viewId, retVal);
            }
        }
        return retVal;
	}
	
	protected final void setBandwidthDisplay(Context context, Intent intent, RemoteViews views, int viewId, int w, int h) {
        // A null intent is handled as a bandwidth refresh.
        String action = (intent != null) ? intent.getAction() : ACTION_UPDATE_WIDGETS_BANDWIDTH_REFRESH;
	    DoubleBandwidthDiagramView dbdv;
	    if (ACTION_UPDATE_WIDGETS_BANDWIDTH_REFRESH.equals(action) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
	        dbdv = getDoubleBandwidthDiagramView(context, w, h, viewId, true);
	    } else if (ACTION_UPDATE_WIDGETS_BANDWIDTH_ADD_VALUES.equals(action)) {
	        dbdv = getDoubleBandwidthDiagramView(context, w, h, viewId, false);
	        // Missing extras count as 0 for that direction.
	        dbdv.update(intent.getIntExtra("bw_uplink", 0), intent.getIntExtra("bw_downlink", 0));
	    } else {
	        // Other actions leave both the cached diagram and this view untouched.
	        return;
	    }
	    // A new bitmap is made on every call; w and h must be positive or createBitmap throws.
	    Bitmap bwbitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bwbitmap);
        // The view is never attached to a window, so it is laid out by hand before drawing.
        dbdv.layout(0, 0, w, h);
	    dbdv.draw(canvas);
	    views.setBitmap(viewId, "setImageBitmap", bwbitmap);
	}
}
