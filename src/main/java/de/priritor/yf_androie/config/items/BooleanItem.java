/*
 * Shows a boolean config value as an on/off Switch with translated labels. Each toggle is written
 * into ems.newConfig, and then the items that depend on it are refreshed. When permissions are
 * supplied, switching on first asks for them through ensurePermissions, and false is stored if
 * they are refused. The switch sits above a Space in a vertical layout that becomes controlView
 * for the three-column row.
 */
package de.priritor.yf_androie.config.items;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Switch;

import androidx.core.app.ActivityCompat;

import de.priritor.Log;
import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_androie.R;
import de.priritor.yf_androie.config.BaseActivity;

public class BooleanItem extends ThreeColumnItem implements CompoundButton.OnCheckedChangeListener {

    protected final Config.ValueDef<Boolean> configItem;

    public final Switch s;

    /**
     * Null means that switching on needs no runtime permissions.
     */
    final String[] permissions;

    public BooleanItem(BaseActivity activity, Config.ValueDef<Boolean> configItem, String descriptionText) {
        this(activity, configItem, descriptionText, null);
    }

    public BooleanItem(BaseActivity activity, Config.ValueDef<Boolean> configItem, String titleText, String unit) {
        this(activity, configItem, titleText, unit, null);
    }

    public BooleanItem(BaseActivity activity, Config.ValueDef<Boolean> configItem, String titleText, String unit, String[] permissions) {
        super(activity, titleText, unit);

        this.configItem = configItem;
        this.permissions = permissions;

        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);

        s = new Switch(activity);
        // setSwitchMinWidth exists only from API 16, so older devices keep the default width.
        if (Build.VERSION.SDK_INT >= 16)
            s.setSwitchMinWidth(80);
        s.setTextOn(Xlate.get("SWITCH_TEXT_ON"));
        s.setTextOff(Xlate.get("SWITCH_TEXT_OFF"));
        s.setTextColor(activity.getResources().getColor(R.color.text_color));
        s.setSwitchTextAppearance(activity, R.style.ConfigSwitchTextStyle);
        // The initial state comes from the pending config, with false as the fallback when the
        // value is unset.
        s.setChecked(ems.newConfig.get(configItem, false));
        // The listener is registered after setChecked, so loading the initial state neither writes
        // back to config nor requests permissions.
        s.setOnCheckedChangeListener(this);
        s.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.addView(s, fill);

        // The Space fills the remaining height, keeping the switch at the top of the cell.
        Space space = new Space(activity);
        LinearLayout.LayoutParams ll_space_p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        ll.addView(space, ll_space_p);

        controlView = ll;
    }

    /**
     * make sure the required permissions are granted.
     *
     * @param permissions
     *            permissions to be granted
     * @return true if permissions are granted, false if not
     */
    @TargetApi(Build.VERSION_CODES.M) protected boolean ensurePermissions(String[] permissions) {
        // Below API 23 permissions are granted at install time, so the method skips to returning
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {

                boolean granted = true;
                // && short-circuits, so checking stops at the first permission that is not
                // granted.
                for (String permission : permissions)
                    granted = granted && (ActivityCompat.checkSelfPermission(ba, permission) == PackageManager.PERMISSION_GRANTED);

                if (granted)
                    return true;
                else
                    ba.requestPermissions(permissions, 1024);

                // A result of false here makes onCheckedChanged store false for the item.
                granted = true;
                for (String permission : permissions)
                    granted = granted && (ActivityCompat.checkSelfPermission(ba, permission) == PackageManager.PERMISSION_GRANTED);

                return granted;
            } catch (IllegalStateException e) {
                // permissions cannot be requested right now; treat as granted
            }
        }

        return true;
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean granted = true;
        // Only switching on needs permissions; switching off stores false directly.
        if (isChecked && permissions != null) {
            if (!ensurePermissions(permissions)) {
                Log.getLog().notice("required permissions for boolean item refused");
                granted = false;
            } else {
                Log.getLog().debug("required permissions for boolean item granted");
            }
        }

        // Only the stored value is forced to false on refusal; the Switch widget itself is not
        // changed here.
        ems.newConfig.set(configItem, granted ? isChecked : false);

        // Dependants re-evaluate after the new value is stored, so they see it.
        updateDependingItems();
    }
}
