/*
 * Text editor screen opened for the monolog. Done returns the typed text as the Content extra with
 * result code 200, and the back icon returns 999, which EditProfileActivity ignores as no
 * selection.
 */
package com.dradetra.app.Activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradetra.app.Base.BaseActivity;
import com.dradetra.app.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_edit_view)
public class EditViewActivity extends BaseActivity {

    @ViewById(R.id.etContent)
    protected EditText etContent;

    @AfterViews
    protected void initView() {
        initActionBar();

    }

    @Click(R.id.txtDone)
    protected void onDoneClick() {

        String content = etContent.getText().toString();
        // Only zero-length text is rejected, so whitespace-only text is returned as content.
        if(content.length() == 0) {
            Crouton.makeText(EditViewActivity.this,R.string.message_input_content, Style.ALERT).show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("Content", content);
            setResult(200,intent);
            finish();
        }
    }

    protected void initActionBar() {
        mActionBarView = instanceActionBar(R.layout.action_bar_normal);
        mActionBarLeftImage = (ImageView) mActionBarView.findViewById(R.id.imgLeft);
        mTxtActionBarTitle = (TextView) mActionBarView.findViewById(R.id.txtTitle);
        if (mActionBarLeftImage != null) {
            mActionBarLeftImage.setImageResource(R.drawable.icon_back);
            mActionBarLeftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(999);
                    finish();
                }
            });
        }
        if (mTxtActionBarTitle != null) {
            mTxtActionBarTitle.setText("");
        }
    }
}
