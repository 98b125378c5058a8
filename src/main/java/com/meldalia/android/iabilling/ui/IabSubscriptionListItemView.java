/*
 * Builds one row of a subscription list in code: the layout is inflated into this frame once, and
 * the given title, description and price strings go into its three text views.
 */
package com.meldalia.android.iabilling.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldalia.android.R;

/**
 * The lint check is silenced because the only public constructor takes the three strings, so this
 * view is meant to be created in code rather than inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class IabSubscriptionListItemView extends FrameLayout {

    private boolean initDone = false;

    private IabSubscriptionListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private IabSubscriptionListItemView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public IabSubscriptionListItemView(Context context,
            String title,
            String description,
            String price) {
        super(context);
        init(context, title, description, price);
    }

    private void init(Context context,
            String title,
            String description,
            String price){
        // initDone makes init run at most once; a second pass would inflate and attach another
        // copy of the layout inside the frame.
        if(initDone)
            return;
        initDone = true;

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate adds the layout's views as children of this frame and
        // returns this frame, so the lookups below search those children.
        View v = inflater.inflate(R.layout.view_iab_subscription_list_item, this, true);

        TextView titleTV = v.findViewById(R.id.title);
        TextView descriptionTV = v.findViewById(R.id.description);
        TextView priceTV = v.findViewById(R.id.price);
        titleTV.setText(title);
        descriptionTV.setText(description);
        priceTV.setText(price);
    }

}
