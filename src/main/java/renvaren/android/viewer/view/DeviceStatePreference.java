/*
 * A preference row whose layout holds a button that shows whether a device is connected. Each bind
 * looks the button up again and routes its clicks to the listener given to setOnClickListener. It
 * then calls the bind listener, which gives the owner a point to call setDeviceState on the new
 * button.
 */
package renvaren.android.viewer.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import renvaren.android.viewer.R;

public class DeviceStatePreference extends Preference {
    private Button mStateBtn;
    View.OnClickListener mClickListener;
    private OnBindViewListener mOnBindViewListener;

    public DeviceStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The layout bound to this preference must contain device_state_btn; the reference is
        // replaced on every bind, so setDeviceState acts on the button bound last.
        mStateBtn = (Button) view.findViewById(R.id.device_state_btn);

        mStateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one set after binding still receives
                // clicks.
                if(mClickListener != null){
                    mClickListener.onClick(view);
                }
            }
        });

        if(mOnBindViewListener != null){
            mOnBindViewListener.onBindView();
        }
    }

    public void setOnClickListener(View.OnClickListener clickListener){
        mClickListener = clickListener;
    }

    public void setOnBindViewListener(OnBindViewListener listener){
        mOnBindViewListener = listener;
    }

    public void setDeviceState(boolean isState) {
        // Before the first bind there is no button and the call does nothing; the state is not
        // stored, so a value set before binding is lost.
        if (mStateBtn != null) {
            mStateBtn.setText(isState ? R.string.device_state_conn_text : R.string.device_state_disconn_text);
            mStateBtn.setBackgroundResource(isState ? R.drawable.device_conn_background : R.drawable.device_disconn_background);
        }
    }

    public static abstract class OnBindViewListener {
        public abstract void onBindView();
    }
}
