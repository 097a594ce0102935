/*
 * Sends the user's typed feedback: the click checks the text, shows the loading state and posts
 * it; the callback hides loading and either confirms with a toast and closes or shows a failure
 * snackbar so the user can try again.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.nano.RemarkProtos;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The feedback screen of the About settings: the text typed is sent to the backend's feedback
 * route; the screen closes once the server accepts it (an EnumResponse with code 0).
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText feedbackEdit;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupHomeButton();
        feedbackEdit = (EditText) findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimmed first, so text of spaces only counts as empty and never reaches the server.
        String message = feedbackEdit.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            showSnackbar(R.string.feedback_empty, -1, null);
            return;
        }

        // Shown before the request; both callback paths hide it again.
        setLoadingVisible(true);
        ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token)).getApi()
                .sendFeedback(message, new Callback<Response>() {
                    @Override
                    public void success(Response response, Response rawResponse) {
                        setLoadingVisible(false);
                        RemarkProtos.EnumResponse result = new ProtoResponse<RemarkProtos.EnumResponse>(response)
                                .parseBody(RemarkProtos.EnumResponse.class);
                        // A body that does not parse gives null and counts as a failure, the same
                        // as any code other than success.
                        if (result != null && result.code == RemarkProtos.SUCCESS) {
                            Toast.makeText(FeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                            // The toast stays on screen after the activity finishes.
                            finish();
                        } else {
                            showSnackbar(R.string.feedback_failed, -1, null);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Network and HTTP errors end the same way as a refused feedback: the text
                        // stays in the field for another try.
                        setLoadingVisible(false);
                        showSnackbar(R.string.feedback_failed, -1, null);
                    }
                });
    }
}
