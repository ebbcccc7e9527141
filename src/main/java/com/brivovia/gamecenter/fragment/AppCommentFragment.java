/*
 * Shows a game's comments a page at a time and lets the user rate the game and post a comment.
 * gameId comes from the "breadcrumb" bundle in the parent activity's intent. onCreateView requests
 * page 1 through Api. The registered callback appends the results, fills in the average and rate
 * count from page 1, advances currentPage and removes the footer once every comment is loaded, and
 * a tap on the footer requests the next page. A rating is sent on a TaskExecutor thread and its
 * result is posted back through a Handler. A comment is shown locally at once and then sent. The
 * callback is registered in onCreate and unregistered in onDestroy.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.AppCommentAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.AppDetailsScore;
import com.brivovia.gamecenter.model.Comment;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.util.Date;
import java.util.List;

/**
 * AppCommentFragment is used to show app's comment info.
 */
public class AppCommentFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Next page to request; starts at 1 and becomes page + 1 after each successful response.
     */
    private int currentPage = 1;
    private int pageSize = 5;

    private AppCommentAdapter mAppCommentAdapter;
    private ListView mListView;
    private Api mApi;
    private EditText commentEdit;
    private int gameId;
    private int mRates;
    /**
     * Set only after the server confirms a rating; after that, rate taps only show a toast.
     */
    private boolean hasSubimtScore;
    private boolean isSubmittingScore;
    private View footer;
    private View rootView;

    private Api.OnGetAppCommentListCallback mAppCommentListCallback = new Api.OnGetAppCommentListCallback() {
        @Override
        public void onGetAppCommentList(int status, int page, int totalCount, List<Comment> commentList,
                AppDetailsScore ratingData) {
        	// Returns early once the fragment has no activity, which also skips the footer and
        	// parent loading-view updates.
        	if(getActivity()==null){
        		return;
        	}
            //hide load more view and show the add more view
            footer.findViewById(R.id.loading_layout).setVisibility(View.GONE);
            // The footer goes back to its tap-to-load state for every status, and currentPage is
            // unchanged on failure, so a tap requests the same page again.
            footer.findViewById(R.id.add_more_layout).setVisibility(View.VISIBLE);
            if (getParentFragment() instanceof AppDetailsFragment) {
                ((AppDetailsFragment) getParentFragment()).setLoadingViewVisible(View.GONE);
            }
            //status 0 means success
            if (status == Api.SUCCESS_DATA && commentList != null) {
                if (page == 1) {
                    // Only page 1 updates the average and the rate count; submitScore later uses
                    // mRates for its display.
                    if (ratingData != null) {
                        mRates = ratingData.getRates();
                        TextView tv = (TextView) rootView.findViewById(R.id.average_text);
                        tv.setText(getString(R.string.average) + ratingData.getAverage());
                        ((TextView) rootView.findViewById(R.id.rates_text)).setText(getString(R.string.rates) + mRates);
                    }
                }

                mAppCommentAdapter.addCommentList(commentList);
                //indicate the next page number
                currentPage = page + 1;
                // getCount also counts comments added locally by clickPostComment. Example:
                // totalCount 12 with pageSize 5 gives 5, then 10 rows after pages 1 and 2, so the
                // footer stays; page 3 brings the count to 12 and the footer is removed.
                if (mAppCommentAdapter.getCount() >= totalCount) {
                    //remove footer view after add all comments
                    mListView.removeFooterView(footer);
                }
                Util.setListViewHeightBasedOnChildren(mListView);
            }
        }
    };

    @Override
    public void refreshData() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mApi != null) {
            // Unregistering keeps later responses from reaching this fragment's destroyed views.
            mApi.unregisterOnGetAppCommentListCallback(mAppCommentListCallback);
            mApi.setNullable(null);
            mApi = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
        mApi.registerOnGetAppCommentListCallback(mAppCommentListCallback);
        // Needs a parent fragment whose activity intent carries a "breadcrumb" bundle holding
        // gameId.
        Bundle bundle = getParentFragment().getActivity().getIntent().getBundleExtra("breadcrumb");
        gameId = bundle.getInt("gameId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.app_comment_fragment, container, false);
        mListView = (ListView) rootView.findViewById(R.id.app_comment_list);
        // The footer is added before setAdapter, the order that ListView requires on older
        // platform versions.
        initFooter();
        mAppCommentAdapter = new AppCommentAdapter(getActivity());
        mListView.setAdapter(mAppCommentAdapter);

        rootView.findViewById(R.id.comment_btn).setOnClickListener(this);
        rootView.findViewById(R.id.rate_btn).setOnClickListener(this);

        commentEdit = (EditText) rootView.findViewById(R.id.comment_edit);

        // Request the first page. The parent's loading view stays visible until a response
        // hides it.
        getCommentList(currentPage, pageSize, String.valueOf(gameId));
        if (getParentFragment() instanceof AppDetailsFragment) {
            ((AppDetailsFragment) getParentFragment()).setLoadingViewVisible(View.VISIBLE);
        }

        return rootView;
    }

    private void initFooter() {
        footer = getActivity().getLayoutInflater().inflate(R.layout.list_footer_load_more, null);
        footer.findViewById(R.id.add_more_layout).setOnClickListener(this);
        mListView.addFooterView(footer);
    }

    private void getCommentList(int page, int pageSize, String gameId) {
        mApi.getAppCommentList(getActivity(), page, pageSize, gameId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rate_btn:
            submitScore();
            break;

        case R.id.comment_btn:
            clickPostComment();
            break;

        case R.id.add_more_layout:
            // The spinner replaces the add-more row until the callback swaps them back;
            // currentPage is the page after the last successful one.
            footer.findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
            footer.findViewById(R.id.add_more_layout).setVisibility(View.GONE);
            getCommentList(currentPage, pageSize, String.valueOf(gameId));
            break;
        default:
            break;
        }
    }

    private void submitScore() {
        // The flag is set only after the server confirms. Until then, a tap while a request is
        // pending sends nothing.
        if (!hasSubimtScore) {
            if (isSubmittingScore) {
                return;
            }
            isSubmittingScore = true;
            // onClick runs on the main thread, so this Handler posts the result back there for the
            // view updates.
            final Handler handler = new Handler();
            final RatingBar rateBar = (RatingBar)rootView.findViewById(R.id.editor_choice_item_ratingbar);
            TaskExecutor.executeTask(new Runnable() {

                @Override
                public void run() {
                    // Blocking network call on the TaskExecutor thread; the rating value is also
                    // read here.
                    final boolean result = NetService.submitScore(gameId, rateBar.getRating());
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Cleared whether or not the server accepted, so a failed rating
                                // can be sent again.
                                isSubmittingScore = false;
                                // Skips the success path once the fragment has no activity or is
                                // no longer added.
                                if(result&&getActivity()!=null&&isAdded()){
                                    Util.showToast(getActivity(), R.string.app_score_submitted);
                                    hasSubimtScore = true;
                                    BrivoViaApplication.getInstance().addStat("btn_score", "", String.valueOf(gameId), ""
                                            + rateBar.getRating());
                                    ((TextView) rootView.findViewById(R.id.rates_text)).setText(getString(R.string.rates)
                                            + (mRates + 1));
                                }
                            }
                        });
                }
            });
        } else {
            Util.showToast(getActivity(), R.string.app_ratting_submitted);
        }
    }

    private void clickPostComment() {
        String commentStr = commentEdit.getText().toString();
        // Empty text shows a prompt and sends nothing.
        if (TextUtils.isEmpty(commentStr)) {
            Toast.makeText(getActivity(), "please write comment!", Toast.LENGTH_SHORT).show();
        } else {
            // The comment is built with a fixed display name and the current time and is appended
            // to the list before submitComment, without waiting for a server reply.
            Comment comment = new Comment();
            comment.setMessage(commentStr);
            comment.setName("9Game User");
            comment.setTime(Util.formatTimeNormal(new Date()));
            commentEdit.setText("");

            mAppCommentAdapter.addComment(comment);
            Util.setListViewHeightBasedOnChildren(mListView);

            Toast.makeText(getActivity(), "Thanks for your comment", Toast.LENGTH_SHORT).show();
            mApi.submitComment(String.valueOf(gameId), commentStr);
            BrivoViaApplication.getInstance().addStat("btn_comment", "", String.valueOf(gameId), commentStr);
        }

    }

}
