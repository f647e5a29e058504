/*
 * Shows one intro slide. The factory methods pack the title, description, image resource and three
 * colours into the argument bundle, onCreate reads them back into fields, and onCreateView applies
 * them to the inflated layout. Keeping the values in arguments means a fragment the system
 * recreates still gets them.
 */
package com.bridenia.View.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.appintro.SlidePolicy;
import com.bridenia.R;

public class IntoPageFragment extends Fragment implements SlidePolicy {
    private static final String TAG = "IntoPageFragment";
    private static final String ARG_Title = "title";
    private static final String ARG_Desc = "desc";
    private static final String ARG_Drawable_Id = "drawableId";
    private static final String ARG_Title_Color = "titleColor";
    private static final String ARG_Desc_Color = "descColor";
    private static final String ARG_Back_Color = "backColor";

    private String title;
    private String desc;
    private int drawableId;
    private int titleColor;
    private int descColor;
    private int backColor;

    public static IntoPageFragment newInstance(String title, String desc, int resId, int backColor) {
        // Both text colours default to white.
        return newInstance(title, desc, resId, backColor, Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"));
    }

    public static IntoPageFragment newInstance(String title, String desc, int resId, int backColor, int titleColor, int descColor) {
        IntoPageFragment fragment = new IntoPageFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_Title, title);
        args.putString(ARG_Desc, desc);
        args.putInt(ARG_Drawable_Id, resId);
        args.putInt(ARG_Back_Color, backColor);
        args.putInt(ARG_Title_Color, titleColor);
        args.putInt(ARG_Desc_Color, descColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields stay null and 0: no text is set, the background colour 0 is
        // fully transparent, and no image is loaded.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_Title);
            desc = getArguments().getString(ARG_Desc);
            drawableId = getArguments().getInt(ARG_Drawable_Id);
            backColor = getArguments().getInt(ARG_Back_Color);
            titleColor = getArguments().getInt(ARG_Title_Color);
            descColor = getArguments().getInt(ARG_Desc_Color);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        // The background is applied before the texts, so it shows even when the title and
        // description are missing.
        view.setBackgroundColor(backColor);

        TextView tvTitle = view.findViewById(R.id.tv_intro_title);
        // A null title leaves the layout's default text and style in place; the description below
        // follows the same rule.
        if (title != null) {
            tvTitle.setText(title);
            tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
            tvTitle.setTextColor(titleColor);
        }
        {
            TextView tvDescription = view.findViewById(R.id.tv_intro_description);
            if (desc != null) {
                tvDescription.setText(desc);
                tvDescription.setTextColor(descColor);
            }
        }
        ImageView imageView = view.findViewById(R.id.iv_intro_image);
        // Resource ids are positive, so 0 means no image was given.
        if (drawableId > 0) {
            imageView.setImageDrawable(getResources().getDrawable(drawableId));
        }
        return view;
    }

    @Override
    public boolean isPolicyRespected() {
        // Always returns true, so this slide never blocks moving on, and the callback below has
        // nothing to do.
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {

    }
}
