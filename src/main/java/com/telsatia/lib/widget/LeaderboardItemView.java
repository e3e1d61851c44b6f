/*
 * One leaderboard row. setContents binds a Player's ranks, names, score and two photos, and
 * setHighlighted colours the row for the current player or a new high score. setHighlighted needs
 * setContents to have run first, because only init fills the child-view fields. After each bind, a
 * Handler loop turns the photo frame with a two-half 3D rotation: runnerFlippingViews swaps the
 * front and back pair and calls flipPhoto, DisplaySecondView swaps visibility between the halves,
 * and RepeatAnimation schedules the next flip.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.animation.Rotate3dAnimation;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;

public class LeaderboardItemView extends RelativeLayout {
    private TextView mtvGameRank;
    private TextView mtvGlobalRank;
    private TextView mtvNickName;
    private TextView mtvPlayerName;
    private TextView mtvScore;

    private ImageView mivNewScore;
    private ImageView mivBackground;
    private AsyncImageView mivPhoto1;
    private AsyncImageView mivPhoto2;

    private TextView mtvScoreTitle;

    private Context mContext;

    /**
     * Shown in place of a global rank that is zero or negative.
     */
    private static final String STR_UNKNOWN_RANK = "--";

    private int mScoreType = 0;

    /**
     * Values for setHighlighted; any other value is styled as SCORE_OTHER.
     */
    public final static int SCORE_OTHER = 0;
    public final static int SCORE_PLAYER = 1;
    public final static int SCORE_PLAYER_NEW_HIGH = 2;

    private View mvFront;
    private View mvBack;
    private View mvCurrent;
    private RelativeLayout mFramePhoto;

    public LeaderboardItemView(Context context) {
        super(context);
        mContext = context;
    }

    public LeaderboardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public LeaderboardItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Must run after inflation because it looks up child views. setContents calls it on every
     * bind; timerFlip is made on the first one and kept, so a rebind can remove its pending flip.
     */
    private void init() {
        mtvGameRank = (TextView) findViewById(R.id.tv_rank_friend);
        mtvGlobalRank = (TextView) findViewById(R.id.tv_rank_global);
        mtvNickName = (TextView) findViewById(R.id.tv_nickname);
        mtvPlayerName = (TextView) findViewById(R.id.tv_playername);

        mtvScoreTitle = (TextView) findViewById(R.id.tv_score_title);
        mtvScore = (TextView) findViewById(R.id.tv_score);

        mivNewScore = (ImageView) findViewById(R.id.iv_new_score);
        mivBackground = (ImageView) findViewById(R.id.iv_leaderboard_item_background);

        mFramePhoto = (RelativeLayout) findViewById(R.id.grp_photo);
        mvFront = findViewById(R.id.iv_photo1);
        mvBack = findViewById(R.id.iv_photo2);
        // Resets the front and back pair to photo1 and photo2 on every bind.
        mvCurrent = mvBack;
        mivPhoto1 = (AsyncImageView) findViewById(R.id.iv_photo1);
        mivPhoto2 = (AsyncImageView) findViewById(R.id.iv_photo2);
        if (timerFlip == null) {
            timerFlip = new Handler();
        }
    }

    /**
     * scoreType selects which Score is shown. If the player has none, the score shows 0 and the
     * global rank shows "--".
     */
    public void setContents(Player player, int inGameRank, int scoreType) {
        init();

        YGApplication app = (YGApplication) mContext.getApplicationContext();
        Resources res = app.getResources();

        long globalRank = 0;
        long score = 0;

        mScoreType = scoreType;

        // For example, inGameRank 3 shows "#3".
        mtvGameRank.setText("#" + inGameRank);

        Score scoreObj = player.getScore(scoreType);
        if (scoreObj != null) {
            globalRank = scoreObj.getGlobalRank();
            score = scoreObj.getScore();
        }

        String strRank = STR_UNKNOWN_RANK;
        // globalRank 0 shows "#--" before the label, and 1234 shows "#1234".
        if (globalRank > 0) {
            strRank = String.valueOf(globalRank);
        }

        mtvGlobalRank.setText("#" + strRank + " "
                + res.getString(R.string.leaderboard_global_rank));

        String nickName = player.getNickname();
        if (nickName == null || nickName.length() == 0) {
            int id = player.getYoinkId();
            // Requires the application to have a current player, since its id decides between that
            // player's nickname and the generic label.
            int myId = app.getPlayer().getYoinkId();

            if (id == myId) {
                nickName = app.getPlayer().getNickname();
            } else {
                nickName = app.getString(R.string.general_other_player);
            }
        }

        String firstName = player.getFirstName();
        String lastName = player.getLastName();

        StringBuilder name = new StringBuilder();
        // Shows the first name and last initial, for example ("Ann S"), only when there is a last
        // name.
        if (firstName != null && lastName != null && lastName.length() > 0) {
            name.append("(" + player.getFirstName() + " "
                    + player.getLastName().substring(0, 1) + ")");
        }

        mtvNickName.setText(nickName);
        mtvPlayerName.setText(name.toString());

        mtvScore.setText(String.valueOf(score));

        String urlPhoto = player.getPhotoUrl1();

        // With no first photo URL, the avatar depends on the id's sign and the gender: a negative
        // id gives the "nom" avatars, zero gives avatar_none, and a positive id gives the default
        // avatars.
        if (urlPhoto != null && urlPhoto.length() > 0) {
            mivPhoto1.fetch(urlPhoto, app);

        } else {

            int yid = player.getYoinkId();
            if (yid < 0) {
                // gender 2 shows the girl avatar
                if (player.getGender() == 2) {
                    mivPhoto1.setImageResource(R.drawable.avatar_girl_nom);
                } else {
                    mivPhoto1.setImageResource(R.drawable.avatar_boy_nom);
                }
            } else if (yid == 0) {
                mivPhoto1.setImageResource(R.drawable.avatar_none);
            } else {

                if (player.getGender() == 2) {
                    mivPhoto1.setImageResource(R.drawable.avatar_girl_default);
                } else {
                    mivPhoto1.setImageResource(R.drawable.avatar_boy_default);
                }
            }

        }

        urlPhoto = player.getPhotoUrl2();
        // Unlike photo1, only null falls back here. An empty URL goes to fetch, which shows the
        // view's default image if one was set.
        if (urlPhoto != null) {
            mivPhoto2.fetch(urlPhoto, app);

        } else {
            mivPhoto2.setImageResource(R.drawable.default_backside);
        }

        // Removes a flip still pending from an earlier bind, so a rebound row keeps one flip loop.
        timerFlip.removeCallbacks(runnerFlippingViews);
        // The first flip starts 2000 ms after the bind.
        timerFlip.postDelayed(runnerFlippingViews, ROTATION_INTERVAL_LONG);
    }

    public void setHighlighted(int highlightType) {
        switch (highlightType) {
            case SCORE_PLAYER: {
                mivNewScore.setVisibility(View.GONE);
                mivBackground.setImageResource(R.drawable.leaderboard_bg_user_score);
                mivBackground.setVisibility(View.VISIBLE);

                mtvGameRank.setTextColor(getResources().getColor(
                        R.color.leaderboard_friend_ranking_highlighted));

                mtvGlobalRank.setTextColor(getResources().getColor(
                        R.color.leaderboard_global_ranking_highlighted));

                mtvNickName.setTextColor(getResources().getColor(
                        R.color.leaderboard_nickname_highlighted));
                mtvPlayerName.setTextColor(getResources().getColor(
                        R.color.leaderboard_player_name_highlighted));

                mtvScoreTitle.setTextColor(getResources().getColor(
                        R.color.leaderboard_score_title_highlighted));

                mtvScore.setTextColor(getResources().getColor(
                        R.color.leaderboard_score_text_highlighted));
                break;
            }
            case SCORE_PLAYER_NEW_HIGH: {
                // A new high score also shows the badge image.
                mivNewScore.setVisibility(View.VISIBLE);
                mivBackground.setImageResource(R.drawable.leaderboard_bg_new_score);
                mivBackground.setVisibility(View.VISIBLE);

                mtvGameRank.setTextColor(getResources().getColor(
                        R.color.leaderboard_friend_ranking_new_score));

                mtvGlobalRank.setTextColor(getResources().getColor(
                        R.color.leaderboard_global_ranking_new_score));

                mtvNickName.setTextColor(getResources().getColor(
                        R.color.leaderboard_nickname_new_score));
                mtvPlayerName.setTextColor(getResources().getColor(
                        R.color.leaderboard_player_name_new_score));

                mtvScoreTitle.setTextColor(getResources().getColor(
                        R.color.leaderboard_score_title_new_score));

                mtvScore.setTextColor(getResources().getColor(
                        R.color.leaderboard_score_text_new_score));
                break;
            }
            case SCORE_OTHER:
            default:
                // Hides both the badge and the background, so a recycled row loses any earlier
                // highlight.
                mivNewScore.setVisibility(View.GONE);
                mivBackground.setVisibility(View.GONE);

                mtvGameRank.setTextColor(getResources().getColor(
                        R.color.leaderboard_friend_ranking));

                mtvGlobalRank.setTextColor(getResources().getColor(
                        R.color.leaderboard_global_ranking));

                mtvNickName.setTextColor(getResources().getColor(
                        R.color.leaderboard_nickname));
                mtvPlayerName.setTextColor(getResources().getColor(
                        R.color.leaderboard_player_name));

                mtvScoreTitle.setTextColor(getResources().getColor(
                        R.color.leaderboard_score_title));

                mtvScore.setTextColor(getResources().getColor(
                        R.color.leaderboard_score_text));
                break;
        }
    }

    private static final long ROTATION_INTERVAL_SHORT = 1000;
    /**
     * Delay in milliseconds before the first flip and between the end of one flip and the start of
     * the next.
     */
    private static final long ROTATION_INTERVAL_LONG = 2000;
    /**
     * Created once in init; new Handler() posts to the looper of the thread that first calls init.
     */
    private Handler timerFlip;

    /**
     * Each run swaps the pair and then hides mvFront and shows mvBack, so successive flips
     * alternate. The first run hides photo2 and shows photo1, and the next hides photo1 and shows
     * photo2.
     */
    private final Runnable runnerFlippingViews = new Runnable() {
        public void run() {

            View tmpView = mvFront;
            mvFront = mvBack;
            mvBack = tmpView;
            flipPhoto(mFramePhoto, mvFront, mvBack);

        }
    };

    private final Runnable runnerFlippingFromBackToFront = new Runnable() {
        public void run() {
            flipPhoto(mFramePhoto, mvBack, mvFront);
        }
    };

    /**
     * State of the flip in progress, read by the listener classes when the second half starts.
     */
    private ViewGroup mContainer;
    private View mFirstView;
    private View mSecondView;
    private float mCenterX;
    private float mCenterY;
    /**
     * Length of each half in milliseconds, so a whole flip takes 1000 ms.
     */
    private int mDuration = 500;

    private void flipPhoto(ViewGroup containerViewGroup, final View firstView, View secondView) {
        mContainer = containerViewGroup;
        mFirstView = firstView;
        mSecondView = secondView;

        // The pivot is the frame's centre; a frame not yet laid out has zero size here.
        mCenterX = mContainer.getWidth() / 2.0f;
        mCenterY = mContainer.getHeight() / 2.0f;
        // The first half runs from 0.0f to 90.0f, and the visibility swap happens before the
        // second half runs from 270.0f to 360.0f.
        Rotate3dAnimation animation = new Rotate3dAnimation(0.0f, 90.0f, mCenterX, mCenterY,
                0.0f, true);
        animation.setDuration(mDuration);
        animation.setAnimationListener(new DisplaySecondView());
        mContainer.startAnimation(animation);
    }

    private class DisplaySecondView implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Posting defers the swap and the second half until after this animation callback
            // returns.
            mContainer.post(new Runnable() {
                @Override
                public void run() {
                    mFirstView.setVisibility(View.GONE);
                    mSecondView.setVisibility(View.VISIBLE);

                    Rotate3dAnimation rot = new Rotate3dAnimation(270.0f, 360.0f, mCenterX,
                            mCenterY, 0.0f, false);
                    rot.setDuration(mDuration);
                    rot.setInterpolator(new AccelerateInterpolator());
                    rot.setAnimationListener(new RepeatAnimation());
                    mContainer.startAnimation(rot);
                }
            });
        }
    }

    private class RepeatAnimation implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Re-arms the loop, so one cycle takes 2000 ms of waiting plus 1000 ms of animation,
            // or 3000 ms. Only setContents removes the pending runnable.
            timerFlip.postDelayed(runnerFlippingViews, ROTATION_INTERVAL_LONG);
        }
    }

}
