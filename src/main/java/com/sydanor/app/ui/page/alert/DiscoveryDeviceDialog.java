/*
 * Shows a bottom-anchored, full-width dialog with a title, a message, a confirm button and a row
 * of device icons loaded from the strings of a list. The constructors store the lists, and the
 * setters store labels, text and listeners. onCreate then runs initView, initData and initEvent in
 * that order, so the views exist before text is applied and the listener is attached. Text is read
 * only in onCreate, so it must be set before the dialog is first shown.
 */
package com.sydanor.app.ui.page.alert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sydanor.app.R;

import com.sydanor.app.lib.utils.GlideApp;
import com.sydanor.app.ui.cview.RadiusButton;

import java.util.List;

public class DiscoveryDeviceDialog extends Dialog {
    public String iconUrl1 = "";
    public String iconUrl2 = "";
    Drawable icon11;
    Drawable icon22;
    /**
     * Item count from the caller; the dialog only stores it and, in the second constructor, logs
     * it.
     */
    public int size;

    private RadiusButton yes;
    private TextView titleTV;
    private TextView message;
    private TextView no;
    private ImageView icon1;
    private ImageView icon2;
    private String yesStr;
    private String noStr;
    private String titleStr;
    private String messageStr;
    private DiscoveryDeviceDialog.onNoOnclickListener noOnclickListener;
    private DiscoveryDeviceDialog.onYesOnclickListener yesOnclickListener;
    List<String> mtBleScan;
    List<String> thirdDevicelist;

    /**
     * initView loops over thirdDevicelist but loads images from mtBleScan by the same index, so
     * mtBleScan needs at least as many entries.
     */
    public DiscoveryDeviceDialog(Context context, int themeResId, int size, List<String> mtMeshScan, List<String> thirdDevicelist) {
        super(context, themeResId);
        this.size = size;
        this.mtBleScan = mtMeshScan;
        this.thirdDevicelist = thirdDevicelist;
    }

    /**
     * Title, content, size and mtBleScan are kept, and mtBleScan also serves as thirdDevicelist;
     * the icon arguments are not stored.
     */
    public DiscoveryDeviceDialog(Context context, int themeResId, Drawable icon1, Drawable icon2, String title, String content, int size, List<String> mtBleScan) {
        super(context, themeResId);
        this.size = size;
        this.mtBleScan = mtBleScan;
        this.thirdDevicelist = mtBleScan;
        this.titleStr = title;
        this.messageStr = content;
        Log.i("DiscoveryDeviceDialog多少个-------", size + "");
    }


    /**
     * A null label keeps the previous one, but the listener is replaced even when null.
     */
    public void setNoOnclickListener(String str, DiscoveryDeviceDialog.onNoOnclickListener onNoOnclickListener) {
        if (str != null) {
            noStr = str;
        }
        noOnclickListener = onNoOnclickListener;
    }

    public void setYesOnclickListener(String str, DiscoveryDeviceDialog.onYesOnclickListener onYesOnclickListener) {
        if (str != null) {
            yesStr = str;
        }
        yesOnclickListener = onYesOnclickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_title_bottom_message_two_button_discovery);

        setCanceledOnTouchOutside(true);
        Window window = this.getWindow();
        window.setGravity(Gravity.CENTER_VERTICAL);
        // This later call replaces CENTER_VERTICAL, so the dialog sits at the screen bottom, and
        // setLayout stretches it to full width.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        yes = (RadiusButton) this.findViewById(R.id.temple_right_btn);
        titleTV = (TextView) this.findViewById(R.id.dialog_message_title);
        message = (TextView) this.findViewById(R.id.dialog_message_content);

        LinearLayout listItemContainer = (LinearLayout) this.findViewById(R.id.ll_dialog_third);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // One inflated icon item per third-party device
        if (thirdDevicelist.size() > 0) {
            for (int i = 0; i < thirdDevicelist.size(); i++) {
                // icon1 is looked up in the dialog's own content, not in itemView, and is what
                // setic returns.
                icon1 = findViewById(R.id.discovery_device_list_icon);
                View itemView = inflater.inflate(R.layout.item_discovery_device_list_for_icon_index, null);
                ImageView icon = itemView.findViewById(R.id.discovery_device_list_icon);
                // Each string is given to Glide as the load source, so with three entries in
                // thirdDevicelist, mtBleScan items 0, 1 and 2 fill three new items.
                GlideApp.with(icon).load(mtBleScan.get(i)).into(icon);
                listItemContainer.addView(itemView);
            }
        }
    }

    private void initData() {
        if (titleStr != null) {
            titleTV.setText(titleStr);
        }

        if (messageStr != null) {
            message.setText(messageStr);
        }

        if (yesStr != null) {
            yes.setText(yesStr);
        }

    }

    private void initEvent() {


        // The click only notifies the listener and does not dismiss, so the listener must call
        // dismiss if the dialog should close.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesOnclick();
                }
            }
        });


    }

    /**
     * Only stores the title; initData copies it to the view during onCreate, so a later call does
     * not change the shown title.
     */
    public void setTitle(String title) {
        titleStr = title;
    }

    public void setMessage(String message) {
        messageStr = message;
    }

    public interface onNoOnclickListener {
        public void onNoClick();
    }

    public interface onYesOnclickListener {
        public void onYesOnclick();
    }

    /**
     * Returns the view found by initView, or null before onCreate or when the device list is
     * empty.
     */
    public ImageView setic() {
        return icon1;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
