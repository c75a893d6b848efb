/*
 * Builds the question list at run time: for each index it inflates a layout_faq_item row into
 * layout_faq_list and wires it through bindItem. A row's open or closed state lives only in its
 * answer view's visibility, which a header tap flips while the ExpandableItemIndicator turns with
 * an animation. Back returns to MainActivity unless it first closes the drawer.
 */
package com.vellelor.healthroad.erv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.erv.widget.ExpandableItemIndicator;
import com.vellelor.healthroad.helper.UiUtils;
import com.vellelor.healthroad.view.activity.BaseRelativeActivity;
import com.vellelor.healthroad.view.activity.MainActivity;

/**
 * Drawer screen with the frequently asked questions. Each question opens and closes its answer,
 * and its indicator turns with it. All answers start closed.
 */
public class FrequentlyQuestionActivity extends BaseRelativeActivity {

    /**
     * QUESTIONS and ANSWERS are parallel: index i pairs a question with its answer, and the loop
     * walks QUESTIONS, so ANSWERS must be at least as long or indexing it fails.
     */
    private static final int[] QUESTIONS = {
            R.string.faq_question_walk,
            R.string.faq_question_gps
    };
    private static final int[] ANSWERS = {
            R.string.faq_answer_walk,
            R.string.faq_answer_gps
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequently_question);
        initViews();
    }

    private void initViews() {
        LinearLayout listLayout = findViewById(R.id.layout_faq_list);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < QUESTIONS.length; i++) {
            // Passing the parent with attachToRoot false gives the row layout_faq_list's layout
            // params without attaching it; the next lines bind it and then add it.
            View item = inflater.inflate(R.layout.layout_faq_item, listLayout, false);
            bindItem(item, QUESTIONS[i], ANSWERS[i]);
            listLayout.addView(item);
        }

        // navigationView comes from BaseRelativeActivity; checking this item highlights this
        // screen in the drawer.
        navigationView.getMenu().findItem(R.id.navigation_view_about_hamrah_gam).setChecked(true);
    }

    private void bindItem(View item, int questionId, int answerId) {
        TextView questionView = item.findViewById(R.id.text_view_faq_question);
        final TextView answerView = item.findViewById(R.id.text_view_faq_answer);
        final ExpandableItemIndicator indicator = item.findViewById(R.id.indicator_faq);
        questionView.setText(questionId);
        answerView.setText(answerId);
        UiUtils.setAppFont(this, questionView);
        UiUtils.setAppFont(this, answerView);
        // Set without animation so the indicator starts in the closed state to match the answer.
        indicator.setExpanded(false, false);
        item.findViewById(R.id.layout_faq_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer's visibility is the only record of the row's state: a hidden answer
                // opens, a visible one closes.
                boolean expanded = answerView.getVisibility() != View.VISIBLE;
                answerView.setVisibility(expanded ? View.VISIBLE : View.GONE);
                // Animated here, unlike the first call, because this follows a tap.
                indicator.setExpanded(expanded, true);
            }
        });
    }

    /**
     * Back first closes an open drawer. Otherwise it opens MainActivity and finishes this screen,
     * as the other drawer screens do.
     */
    @Override
    public void onBackPressed() {
        if (!closeDrawerIfOpen()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
