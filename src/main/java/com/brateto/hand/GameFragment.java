/*
 * Draws and drives the on-screen card table for one game and is the renderer the round controller
 * calls back into. The first layout pass measures the table and calls layoutTable, which creates
 * the controller on first use, derives card sizes and starts a round. The controller then calls
 * the show and refresh methods, which move card views with spring animations, play sounds and
 * forward events to the controller's event sink. Touches on card views and on the table let the
 * human pick, lift, reorder, meld and throw cards. The drag state is spread across the card
 * listener and the table listener, which share draggedCard, selectedCard and the two drag springs.
 */
package com.brateto.hand;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brateto.hand.bluetooth.BluetoothGameHandler;
import com.brateto.hand.bluetooth.GameRenderer;
import com.brateto.hand.bluetooth.RoundController;
import com.brateto.hand.bluetooth.feedback.AndroidSoundPlayer;
import com.brateto.hand.bluetooth.scoring.ScoreBoard;
import com.brateto.hand.game.card.Card;
import com.brateto.hand.game.card.MeldBase;
import com.brateto.hand.game.player.PlayerBase;
import com.brateto.hand.game.player.PlayerMain;
import com.brateto.hand.settings.DisplayUtils;
import com.brateto.hand.settings.Settings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Calendar;

public class GameFragment extends Fragment implements GameRenderer {

    /**
     * Created lazily by the first layoutTable call, so any callback that reaches it before the
     * first layout pass throws and is caught by that method's own handler.
     */
    RoundController gameController;
    /**
     * When non-null, layoutTable builds a Bluetooth controller from indices 0 to 3 instead of a
     * local round, so the list needs at least four entries.
     */
    ArrayList<PlayerBase> players = null;
    /**
     * The hand card currently under the finger; it is set on the card's down event and cleared on
     * release, and refreshPlayer skips it so the finger keeps control of its position.
     */
    Card draggedCard;
    /**
     * A hand card lifted by a short tap; a second tap on it moves it, and a down on the table with
     * no card being dragged drops it back.
     */
    Card selectedCard;
    /**
     * Both card sizes stay 0 until the first layoutTable derives them from the measured table
     * width; every layout formula depends on them.
     */
    int cardWidth;
    int cardHeight;
    /**
     * Measured size of the table view in pixels, filled in by the one-shot global layout listener.
     */
    int containerWidth;
    int containerHeight;
    int centerX;
    int centerY;
    /**
     * The hand position the dragged card was last moved to, so the hand is only reordered when the
     * drop slot actually changes.
     */
    int handIndex;
    /**
     * Time of the down event on a hand card; the gap to now separates a tap (under 256 ms) from a
     * drag.
     */
    long touchDownTime = -1;
    /**
     * Earliest time at which meld highlighting may run again; it is pushed 256 ms ahead each time,
     * which throttles the meld scan while dragging.
     */
    long lastHighlightTime = -1;
    /**
     * Non-null only between a down on a hand card and its release, and so doubles as the
     * drag-in-progress flag checked by the card listener.
     */
    SpringAnimation dragSpringX;
    SpringAnimation dragSpringY;
    /**
     * Shared start velocity given to every spring built by the springCard helpers.
     */
    float springStartVelocity = 0;
    FrameLayout tableLayout;
    Button installButton;
    ImageButton scoreButton;
    TextView minScoreText;
    InterstitialAd interstitialAd;
    /**
     * Bound to the main looper so work the controller posts through getHandler runs on the UI
     * thread where views may be touched.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shrunk size used for cards shown in melds; with a 323 px card this is 193.8 px.
     */
    private float getScaledCardHeight() {
        return cardHeight * 0.6f;
    }

    /**
     * Vertical distance between an opponent's avatar and the table centre, three quarters of a
     * card height; 323 gives 242.
     */
    private int getInfoOffset() {
        return (int) (cardHeight * 3 / 4d);
    }

    /**
     * Ends the game on the controller, clears the keep-screen-on flag set in bindViews and shows
     * the interstitial if one has loaded. The steps share one try block, so an exception stops the
     * ones after it, while super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            gameController.getEvents().onFinishGame();
            gameController.reset();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (interstitialAd.isLoaded()) interstitialAd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Locks the navigation drawer closed during play; the score button opens its
            // right-hand side explicitly with openDrawer.
            final DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The target is random in [-25, 25). The animation is returned for the caller to call start() on.
     */
    public SpringAnimation jitterCardRotation(Card card) {
        SpringAnimation animation = new SpringAnimation(card.getImageView(), DynamicAnimation.ROTATION, (float) (Math.random() * 50) - 25.0f);
        animation.setStartVelocity(springStartVelocity);
        applySpringDamping(animation);
        return animation;
    }

    /**
     * Like jitterCardRotation but to a fixed angle; as with all springCard helpers the animation
     * is returned unstarted.
     */
    public SpringAnimation springCardRotation(Card card, float toValue) {
        SpringAnimation animation = new SpringAnimation(card.getImageView(), DynamicAnimation.ROTATION, toValue);
        animation.setStartVelocity(springStartVelocity);
        applySpringDamping(animation);
        return animation;
    }

    /**
     * Moves the card view's left edge to x; refreshPlayer compares against getX first so cards
     * already in place get no new animation.
     */
    public SpringAnimation springCardX(Card card, int x) {
        SpringAnimation animation = new SpringAnimation(card.getImageView(), DynamicAnimation.X, x);
        animation.setStartVelocity(springStartVelocity);
        applySpringDamping(animation);
        return animation;
    }

    /**
     * Inflates the table, wires its views and listeners, and starts loading an interstitial ad for
     * onDestroy to show. Failures are only printed, so a null view can be returned.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_game, container, false);
            bindViews(view);
            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Writes the score as text into the minimum-score label, which also opens the score dialog
     * when tapped.
     */
    @Override
    public void showMinScore(int score) {
        try {
            minScoreText.setText(score + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A damping ratio of 1 makes the spring critically damped, so cards settle on their target
     * without overshooting; springs built without this helper keep the library's default damping.
     */
    public void applySpringDamping(SpringAnimation springAnimation) {
        springAnimation.getSpring().setDampingRatio(1.0F);
    }

    /**
     * Lays out one player's cards by seat: the human's hand as a full-size row along the bottom,
     * each opponent's as a half-size fan at its edge. Each card is animated only on the axes where
     * its current position differs.
     */
    @Override
    public void refreshPlayer(PlayerBase player) {
        try {
            int cardWidth = this.cardWidth;
            int cardHeight = this.cardHeight;
            int x = this.centerX;
            int y = this.centerY;
            // Left margin that centres the hand when it fits, clamped to 0 when it does not; with
            // a 1554 px table and 222 px cards, five cards give (1554 - 1110) / 2 = 222.
            int offset = (this.containerWidth - (player.getCards().size() * cardWidth)) / 2;
            if (offset < 0) offset = 0;
            int index = 0;
            // The dragged card is not positioned but is brought to the front, so it stays above
            // the hand it is passing over.
            for (Card card : player.getCards()) {
                if (card == draggedCard) {
                    card.getImageView().bringToFront();
                    continue;
                }
                // The slot comes from the card's list position rather than a counter, so skipping
                // the dragged card leaves its slot empty instead of shifting later cards left.
                index = player.getCards().indexOf(card);
                card.getImageView().getLayoutParams().width = cardWidth / 2;
                card.getImageView().getLayoutParams().height = cardHeight / 2;
                int angle = -1;

                // The human's cards are shown at full size and face up at the bottom edge with no
                // rotation.
                if (player.getPosition() == PlayerBase.POSITION_BOTTOM) {
                    card.getImageView().getLayoutParams().width = cardWidth;
                    card.getImageView().getLayoutParams().height = cardHeight;
                    // Spacing is the full card width unless the row would overflow; five cards on
                    // 1554 px give min(1443 / 5, 222) = 222, so slots start at 222, 444, up to
                    // 1110, while ten cards give 144 px spacing with offset 0.
                    x = (Math.min(((this.containerWidth - cardWidth / 2) / player.getCards().size()), cardWidth) * index) + offset;
                    y = (this.containerHeight - cardHeight);
                    card.setCovered(false);
                    angle = 0;
                } else if (player.getPosition() == PlayerBase.POSITION_RIGHT) {
                    // Right opponent: the fan's base sits about two-thirds of a card height in
                    // from the right edge at mid-height.
                    x = (int) (this.containerWidth - (cardHeight / 2 * 1.33d));
                    y = this.centerY;
                } else if (player.getPosition() == PlayerBase.POSITION_TOP) {
                    // Top opponent: centred horizontally, half a scaled card height below one card
                    // height from the top.
                    x = (int) (this.centerX - getScaledCardWidth() / 2);
                    y = (int) (cardHeight - getScaledCardHeight() / 2);
                } else if (player.getPosition() == PlayerBase.POSITION_LEFT) {
                    x = cardWidth / 2;
                    y = this.centerY;
                }

                // opponents' cards are fanned out
                if (player.getPosition() != PlayerBase.POSITION_BOTTOM) {
                    // Each card in a fan gets an angular share of 180 degrees, capped at 25
                    // degrees so small hands are not spread too wide.
                    float gap = Math.min(180f / player.getCards().size(), 25f);
                    // Centres the fan around -85 degrees. For five cards the gap is 25, (180 -
                    // 125) is 55, integer-halved to 27, so the angles run from -58 to 42; for ten
                    // cards the gap is 18 and the angles run from -85 to 77.
                    angle = (int) ((int) (180 - (player.getCards().size() * gap)) / 2 - 85 + (gap * index));
                }

                // Skipping cards already at the target avoids restarting springs on every refresh,
                // for example while the hand is re-laid out during a drag.
                if (card.getImageView().getX() != x) this.springCardX(card, x).start();
                if (card.getImageView().getY() != y) this.springCardY(card, y).start();
                if (angle != -1) {
                    // The pivot is placed at the middle of the width and three quarters down the
                    // scaled height, so fanned cards rotate about a point near their lower centre
                    // rather than their middle.
                    card.getImageView().setPivotX(getScaledCardWidth() / 2f);
                    card.getImageView().setPivotY((this.cardHeight * 0.6f) * 3 / 4F);
                    new SpringAnimation(card.getImageView(), DynamicAnimation.ROTATION, angle).start();
                }
                card.getImageView().bringToFront();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a deck draw to the controller's events and plays the draw sound for that card; card
     * positions are left to later refresh calls.
     */
    @Override
    public void showDeckDraw(PlayerBase player, Card card) {
        try {
            gameController.getEvents().onDrawCardFromDeck(player, card);
            AndroidSoundPlayer.getInstance(getActivity()).playDrawDeck(card);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out all of a player's melds in a single line of scaled cells, horizontal for the bottom
     * and top seats, vertical for the side seats. It then shakes the last played card after a 250
     * ms delay.
     */
    @Override
    public void showMelds(PlayerBase player, final Card lastCard, boolean isHand) {
        try {
            int x = this.centerX;
            int y = this.centerY;
            // Counts the cells the line needs: one leading cell, each card, and 3 spare cells
            // between consecutive melds. Melds of 3 and 4 cards give 1 + 3 + 3 + 4 = 11.
            int meldSize = 1;
            for (int i = 0; i < player.getMelds().size(); i++) {
                MeldBase meld = player.getMelds().get(i);
                meldSize += meld.getCards().size() + ((player.getMelds().size() - i) == 1 ? 0 : 3);
            }

            AndroidSoundPlayer.getInstance(getActivity()).playMeldOrHand(isHand);
            // Leaves room for two card heights above and below, the band occupied by the top and
            // bottom hands.
            int availableHeight = this.containerHeight - (4 * cardHeight);
            // Cell size is the even share of the available space but never more than a scaled card
            // width, so few cards keep natural spacing.
            int cellHeight = (int) Math.min((availableHeight / meldSize), getScaledCardWidth());
            // Centres the occupied cells vertically inside the available band, which begins
            // halfway through the reserved margin.
            int topOffset = (this.containerHeight - availableHeight) / 2 + (availableHeight - meldSize * cellHeight) / 2;
            // For the human the width is reduced by one card height, which keeps the bottom melds
            // clear of the info panel placed at the right edge.
            int availableWidth = this.containerWidth - (player.getPosition() == PlayerBase.POSITION_BOTTOM ? cardHeight : 0);
            int cellWidth = (int) Math.min((availableWidth / meldSize), getScaledCardWidth());
            // Continuing the 11-cell example on a 1554 px table with 323 px cards: the available
            // width is 1231, the cell is min(111, 133.2) = 111, and the left offset is (1231 -
            // 1221) / 2 = 5.
            int leftOffset = (availableWidth - meldSize * cellWidth) / 2;
            // Starting at 1 leaves the leading cell empty. The first card lands at 5 + 111 = 116,
            // the second meld starts at index 6 after a two-cell gap.
            int index = 1;

            for (MeldBase meld : player.getMelds()) {
                for (Card card : meld.getCards()) {
                    card.setZoom(true);
                    card.getImageView().getLayoutParams().width = (int) getScaledCardWidth();
                    card.getImageView().getLayoutParams().height = (int) getScaledCardHeight();
                    // The human's melds sit two card heights above the bottom edge, just above the
                    // hand, and face up; opponents' melds keep their covered state.
                    if (player.getPosition() == PlayerBase.POSITION_BOTTOM) {
                        x = leftOffset + index * cellWidth;
                        y = (int) (containerHeight - (cardHeight * 2d));
                        card.setCovered(false);
                    } else if (player.getPosition() == PlayerBase.POSITION_RIGHT) {
                        x = (int) (containerWidth - (cardWidth * 2.25d));
                        y = topOffset + index * cellHeight;
                    } else if (player.getPosition() == PlayerBase.POSITION_TOP) {
                        x = leftOffset + index * cellWidth;
                        y = (int) (cardHeight * 1.5d);
                    } else if (player.getPosition() == PlayerBase.POSITION_LEFT) {
                        x = (int) (cardWidth * 1.5d);
                        y = topOffset + index * cellHeight;
                    }

                    this.springCardX(card, x).start();
                    this.springCardY(card, y).start();
                    card.getImageView().setPivotX(getScaledCardWidth() / 2f);
                    card.getImageView().setPivotY(getScaledCardHeight() * 3 / 4F);
                    new SpringAnimation(card.getImageView(), DynamicAnimation.ROTATION, 0).start();
                    card.getImageView().bringToFront();
                    index++;
                }
                // leave a gap between melds
                index += 2;
            }
            // The delay gives the spring moves time to start before the wobble runs on the last
            // card.
            if (lastCard != null)
                lastCard.getImageView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shocking(lastCard);
                    }
                }, 250);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null message shows nothing; any other message is shown as a short toast.
     */
    @Override
    public void showStatus(String message) {
        try {
            if (message != null) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the round results, updates every player's score, plays a win or lose sound and
     * shows the score dialog. The next round starts only when that dialog is dismissed.
     */
    @Override
    public void showRoundResults(final ArrayList<ScoreBoard> scoreBoard) {
        try {
            gameController.getEvents().onFinishRound(scoreBoard);
            for (PlayerBase player : gameController.getPlayers()) {
                player.updateScore(scoreBoard);
            }
            // Only the last scoreboard entry decides the sound; an empty list throws and is
            // caught, skipping the dialog.
            if (scoreBoard.get(scoreBoard.size() - 1).hasHumanWinner())
                AndroidSoundPlayer.getInstance(getActivity()).playWin();
            else AndroidSoundPlayer.getInstance(getActivity()).playLose();

            // May return an already-showing dialog instead of a new one, in which case the
            // listener below replaces that dialog's listener.
            final DialogFragment dialog = showScoreDialog();

            // Runs the committed show transaction now, so the dialog fragment has created its
            // dialog before getDialog is read on the next line.
            getActivity().getSupportFragmentManager().executePendingTransactions();
            // The next round is laid out only when the score dialog is dismissed. This listener replaces
            // the fragment's own, so it hands the dismissal on to the fragment first.
            dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    try {
                        // Decrements the controller's readyCount after the dialog's own dismissal
                        // handling and before the table is laid out for the next round.
                        dialog.onDismiss(dialogInterface);
                        gameController.readyCount--;
                        layoutTable();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The install (meld) button is shown only while it is the human's turn and hidden, without
     * taking up space, otherwise.
     */
    @Override
    public void setTurnEnabled(boolean enabled) {
        try {
            installButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the card view's top edge to y; a returned spring may be kept, as the drag springs are,
     * and retargeted later.
     */
    public SpringAnimation springCardY(Card card, int y) {
        SpringAnimation animation = new SpringAnimation(card.getImageView(), DynamicAnimation.Y, y);
        animation.setStartVelocity(springStartVelocity);
        applySpringDamping(animation);
        return animation;
    }

    /**
     * Finds the table views and wires them: a one-shot layout listener that starts the game once
     * the table has a size, the table touch handler for dragging hand cards, and the three
     * buttons.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void bindViews(View view) {
        tableLayout = view.findViewById(R.id.framelayout);
        installButton = view.findViewById(R.id.button_install);
        scoreButton = view.findViewById(R.id.imagebutton_score);
        minScoreText = view.findViewById(R.id.textview_min_score);
        // Card sizes and positions all depend on the table's pixel size, which exists only after
        // layout, so the first round is started from the layout callback.
        ViewTreeObserver vto = tableLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        // Removed first so later layout passes do not lay out and restart a round
                        // again.
                        tableLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        containerWidth = tableLayout.getWidth();
                        containerHeight = tableLayout.getHeight();
                        layoutTable();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // The card listener handles only the down event and picking up; this handler receives the
        // move and up events and decides highlight, reorder, lift, meld or throw.
        tableLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // highlight the melds the dragged card can be added to
                    if (draggedCard != null && Calendar.getInstance().getTimeInMillis() - lastHighlightTime > 0) {
                        // Highlighting is only considered once the human has installed, and only
                        // melds of installed players are checked; a meld is lit when the card
                        // overlaps it and can be added to it.
                        lastHighlightTime = Calendar.getInstance().getTimeInMillis() + 256;
                        // When the human has not installed, the dragged card's highlight is
                        // cleared and the melds are not scanned.
                        if (gameController.getMainPlayer().isInstalled()) {
                            MeldBase selectedMeld = null;
                            for (PlayerBase player : gameController.getPlayers()) {
                                if (player.isInstalled()) {
                                    for (MeldBase meld : player.getMelds()) {
                                        if (meld.isIntersected(draggedCard) && meld.canAdd(draggedCard)) {
                                            Log.d("meld", "over the meld " + meld.toString());
                                            for (Card card : meld.getCards()) {
                                                if (!card.isHighlighted()) {
                                                    card.setHighlighted(meld.getHighlightedColor());
                                                }
                                            }
                                            selectedMeld = meld;
                                        } else {
                                            for (Card card : meld.getCards()) {
                                                if (card.isHighlighted()) {
                                                    card.setHighlighted(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (selectedMeld != null) draggedCard.setHighlighted(selectedMeld.getHighlightedColor());
                            else draggedCard.setHighlighted(0);
                        } else draggedCard.setHighlighted(0);
                    }

                    // Measured from the card's down event; it is only meaningful while a hand card
                    // is pressed.
                    long dragTime = Calendar.getInstance().getTimeInMillis() - touchDownTime;
                    // Returning true for the down event makes this view receive the following move
                    // and up events.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A down with no card being dragged drops a lifted card back into the hand
                        // by clearing selectedCard and re-laying out the hand.
                        if (draggedCard == null && selectedCard != null) {
                            selectedCard = null;
                            refreshPlayer(gameController.getMainPlayer());
                        }
                        return true;
                    }
                    // Movement counts as a drag only after 256 ms, so the small moves of a tap do
                    // not displace the card.
                    if (dragTime > 256 && dragSpringX != null && event.getAction() == MotionEvent.ACTION_MOVE) {
                        selectedCard = null;

                        draggedCard.getImageView().bringToFront();
                        Log.i("hand", "x=" + event.getX());

                        // Retargets the drag springs so the card follows the finger centred under
                        // it; animateToFinalPosition starts the springs if they are idle.
                        dragSpringX.animateToFinalPosition(event.getX() - cardWidth / 2);
                        dragSpringY.animateToFinalPosition(event.getY() - cardHeight / 2);

                        // reorder the hand while the card is still over it
                        if (draggedCard.getImageView().getY() >= (containerHeight - (cardHeight * 2.5d))) {
                            // Recomputes the hand's spacing and margin from the table width, the
                            // same idea refreshPlayer uses to place the slots.
                            int cardSpacing = Math.min(containerWidth / gameController.getMainPlayer().getCards().size(), cardWidth);
                            // Zero or negative when the hand fills the width, clamped below.
                            int leftSpacing = (containerWidth - (gameController.getMainPlayer().getCards().size() * cardWidth)) / 2;
                            if (leftSpacing < 0) leftSpacing = 0;

                            // Maps the card's left edge to a slot, rounding up and clamping to the
                            // last slot; left of the margin gives 0. With margin 222 and spacing
                            // 222, an edge at 500 gives ceil(278 / 222) = 2.
                            int dropIndex = !(draggedCard.getImageView().getX() < leftSpacing) ?
                                    Math.min((int) Math.ceil((draggedCard.getImageView().getX() - leftSpacing) / cardSpacing), gameController.getMainPlayer().getCards().size() - 1) : 0;

                            // Moves the card in the player's list and re-lays out the hand only
                            // when the slot changes, so the list is not reshuffled on every move
                            // event.
                            if (handIndex != dropIndex) {
                                handIndex = dropIndex;
                                // Removal before the insert keeps the list size unchanged, so
                                // handIndex stays within 0 to size - 1.
                                gameController.getMainPlayer().getCards().remove(draggedCard);
                                gameController.getMainPlayer().getCards().add(handIndex, draggedCard);
                                refreshPlayer(gameController.getMainPlayer());
                                Log.e("hand", "new index: " + handIndex);
                            }
                        }
                        return true;
                    } else if (dragSpringX != null && event.getAction() == MotionEvent.ACTION_UP) {
                        // a short tap lifts the card; tapping the lifted card again moves it
                        if (dragTime < 256 || selectedCard != null) {
                            // Tapping the already lifted card plays it with the throw flag set to
                            // true and no meld, ending the drag state first so the player callback
                            // sees a clean state.
                            if (selectedCard != null && selectedCard.equals(draggedCard)) {
                                dragSpringX.cancel();
                                dragSpringY.cancel();
                                dragSpringX = null;
                                dragSpringY = null;

                                Card card = draggedCard;
                                draggedCard = null;
                                selectedCard = null;

                                gameController.getMainPlayer().didMoveCard(card, true, null);
                                return true;
                            } else if (selectedCard != null)
                                springCardY(selectedCard, containerHeight - cardHeight).start();

                            // Lifts the tapped card by half a card height; a card lifted earlier
                            // was lowered back to the hand row just above.
                            selectedCard = draggedCard;
                            // Uses the card's current top edge, so the lift is relative to where
                            // the spring has it now.
                            springCardY(draggedCard, (int) draggedCard.getImageView().getY() - cardHeight / 2).start();
                            dragSpringX.cancel();
                            dragSpringY.cancel();
                        } else {
                            // Finds the first meld of an installed player that the released card
                            // overlaps, scanning only when the human has installed; the break
                            // stops at the first hit within a player.
                            MeldBase selectedMeld = null;
                            if (gameController.getMainPlayer().isInstalled()) {
                                for (PlayerBase player : gameController.getPlayers()) {
                                    // Once a meld is found, later players are skipped.
                                    if (selectedMeld == null && player.isInstalled())
                                        for (MeldBase meld : player.getMelds()) {
                                            if (meld.isIntersected(draggedCard)) {
                                                selectedMeld = meld;
                                                break;
                                            }
                                        }
                                }
                            }

                            // The drag state is cleared before didMoveCard is called, so any
                            // re-layout it triggers positions the card normally instead of
                            // skipping it as dragged.
                            dragSpringX.cancel();
                            dragSpringY.cancel();
                            dragSpringX = null;
                            dragSpringY = null;

                            Card card = draggedCard;
                            draggedCard = null;
                            selectedCard = null;

                            // The card counts as thrown only when released within two card heights
                            // and two card widths of the table centre and not over a meld. The
                            // throw-by-dragging setting can still turn the flag off.
                            boolean throwCard = Math.abs(event.getY() - centerY) < (cardHeight * 2) && Math.abs(event.getX() - centerX) < cardWidth * 2 && selectedMeld == null;
                            // The card is passed with a null meld when none was hit; in that case
                            // the throw flag also needs the throw-by-dragging setting to be on.
                            gameController.getMainPlayer().didMoveCard(card, Settings.getInstance().isThrowByDragging() && throwCard, selectedMeld);
                        }

                        // Clearing again here covers the tap branch, which keeps selectedCard but
                        // must still end the drag.
                        dragSpringX = null;
                        dragSpringY = null;
                        draggedCard = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // Asks the human player to lay down its melds.
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    gameController.getMainPlayer().installMelds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Opens the score drawer from the right edge even though onResume locked it closed.
        scoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
                    drawer.openDrawer(Gravity.RIGHT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Tapping the minimum score opens the score dialog, reusing one already shown.
        minScoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showScoreDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Cleared again in onDestroy, when the game screen is left.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Forwards each dealt card to the events, plays the shuffle sound only for the human's cards,
     * and re-lays out that player's hand.
     */
    @Override
    public void showDealtCard(PlayerBase player, Card card) {
        try {
            gameController.getEvents().onDistributeCard(player, card);
            if (player instanceof PlayerMain) AndroidSoundPlayer.getInstance(getActivity()).playShuffleCard();
            refreshPlayer(player);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops a card onto the discard pile at the table centre with a random offset and tilt, so the
     * pile looks scattered.
     */
    @Override
    public void showThrownCard(PlayerBase player, Card card, boolean bringToFront) {
        try {
            card.setZoom(false);
            AndroidSoundPlayer.getInstance(getActivity()).playThrow(card);
            // The pile is centred horizontally and a quarter card height above centre.
            int x = this.centerX - this.cardWidth / 2;
            int y = this.centerY - this.cardHeight / 4;
            // The jitter is an eighth of a card width in each direction; with 222 px cards that is
            // 27, giving offsets in [-27, 27).
            int offset = this.cardWidth / 8;
            x = (int) (x + (float) (Math.random() * offset * 2) - offset);
            y = (int) (y + (float) (Math.random() * offset * 2) - offset);

            card.getImageView().getLayoutParams().width = this.cardWidth;
            card.getImageView().getLayoutParams().height = this.cardHeight;

            springCardX(card, x).start();
            springCardY(card, y).start();
            jitterCardRotation(card).start();
            if (bringToFront) card.getImageView().bringToFront();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The controller posts its delayed steps here, on the main thread.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * The hosting activity, which is null when the fragment is not attached.
     */
    public Context getGameContext() {
        return getActivity();
    }

    /**
     * Must be called before the first layoutTable to take effect, since the controller is created
     * only once.
     */
    public void setPlayers(ArrayList<PlayerBase> players) {
        this.players = players;
    }

    /**
     * Ends the game on the controller and leaves the game screen through the activity's back
     * handling; unlike the other callbacks this has no exception handler.
     */
    @Override
    public void showGameOver() {
        gameController.getEvents().onFinishGame();
        gameController.reset();
        getActivity().onBackPressed();
    }

    /**
     * Only plays the failure sound; the player and card arguments are not used, so callers may
     * pass null.
     */
    @Override
    public void showFailure(PlayerBase player, Card card) {
        try {
            AndroidSoundPlayer.getInstance(getActivity()).playFail();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts every deck card on the table face down as a slightly offset stack above the centre and
     * gives each card view the touch handler for drawing and picking up.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void resetTable() {
        try {
            AndroidSoundPlayer.getInstance(getActivity()).playShuffle();
            gameController.getEvents().onRenderDeck(gameController.getDeck());

            // Each card is offset 0.15 px further right and down than the previous one. The loop
            // runs from the end of the list, so the first card in the deck is added last and ends
            // on top.
            float x = 0;
            // With n cards the first card sits (n - 1) * 0.15 px right and down of the last.
            for (int i = gameController.getDeck().getCards().size() - 1; i >= 0; i--) {
                Card card = gameController.getDeck().getCards().get(i);
                card.setCovered(true);
                card.setContext(getContext());
                // Adding a card view to the table is what makes it visible; layoutTable's
                // removeAllViews removes them again before the next round.
                tableLayout.addView(card.getImageView(), cardWidth, cardHeight);
                // The stack is centred horizontally and sits one and a half card heights above the
                // centre, clear of the discard pile.
                springCardX(card, (int) (centerX + x - cardWidth / 2)).start();
                springCardY(card, (int) (centerY + x - cardHeight * 1.5d)).start();
                springCardRotation(card, 0).start();
                x += 0.15d;
                card.getImageView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            // Ignored while a drag is already in progress, so a second finger
                            // cannot start another drag.
                            if (dragSpringX == null && event.getAction() == MotionEvent.ACTION_DOWN) {
                                // The card is read from the view's tag rather than the loop
                                // variable.
                                Card card = (Card) v.getTag();
                                // A card not in the human's hand is a draw attempt: a deck card is
                                // drawn from the deck, otherwise it is taken from the discard pile
                                // only if the controller's pickCard returns this very card.
                                if (!gameController.getMainPlayer().getCards().contains(card)) {
                                    // When drawing is not allowed, the failure sound plays and the
                                    // event is still consumed.
                                    if (gameController.getMainPlayer().canDraw()) {
                                        if (gameController.getDeck().getCards().contains(card))
                                            gameController.getMainPlayer().didDrawCardFromDeck(card);
                                        else if (gameController.pickCard(gameController.getMainPlayer()) == card)
                                            gameController.getMainPlayer().didDrawCardFromDiscardedPile(card);
                                    } else {
                                        showFailure(null, null);
                                    }
                                    // Consumed so the table handler does not treat the draw touch
                                    // as the start of a drag.
                                    return true;
                                }
                                // Starts a drag of a hand card: the down time decides tap versus
                                // drag on release.
                                touchDownTime = Calendar.getInstance().getTimeInMillis();
                                draggedCard = card;
                                // The springs are created but not started here; the table handler
                                // starts and retargets them with animateToFinalPosition.
                                dragSpringX = springCardX(card, (int) event.getX());
                                dragSpringY = springCardY(card, (int) event.getY());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A hand card's down event is not consumed here.
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a draw from the discard pile to the events and plays the matching sound; positions
     * are left to later refresh calls.
     */
    @Override
    public void showDiscardDraw(PlayerBase player, Card card) {
        try {
            gameController.getEvents().onDrawCardFromDiscardedPile(player, card);
            AndroidSoundPlayer.getInstance(getActivity()).playDrawDiscarded(card);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scaled card width; with a 222 px card this is 133.2 and caps the meld cell size.
     */
    public float getScaledCardWidth() {
        return cardWidth * 0.6f;
    }

    /**
     * True once the controller has players, which relies on the controller existing; before the
     * first layout it throws.
     */
    public boolean isGameStarted() {
        return gameController.getPlayers() != null;
    }

    /**
     * Builds a score dialog from the controller's players and results. It is added to the back
     * stack, so popping the back stack removes it.
     */
    public ScoreFragment showScoreDialog() {
        ScoreFragment scoreDialog = new ScoreFragment();
        scoreDialog.setData(gameController.getPlayers(), gameController.getRoundResults());
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // If a fragment tagged "dialog" exists and its isAdded() is true, that fragment is returned
        // instead of adding a second one. It is cast to ScoreFragment.
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            if (prev.isAdded()) return (ScoreFragment) prev;
        ft.addToBackStack(null);
        scoreDialog.show(ft, "dialog");
        return scoreDialog;
    }

    /**
     * Starts a round. Called from the first layout pass and after each score dialog is dismissed,
     * so controller creation and card sizing run only on the first call.
     */
    void layoutTable() {
        // Any lifted card from the last round is forgotten, since all views are removed next.
        selectedCard = null;
        AndroidSoundPlayer.getInstance(getActivity()).playStart();
        tableLayout.removeAllViews();
        // The controller is created once per fragment. A local round takes its three opponents and
        // policy from the player selection; a Bluetooth game takes them from the players passed
        // in.
        if (gameController == null) {
            if (players == null) {
                gameController = new RoundController(this, PlayerSelectionFragment.rightPlayer, PlayerSelectionFragment.topPlayer, PlayerSelectionFragment.leftPlayer, PlayerSelectionFragment.policy);
            } else {
                // The fourth entry supplies the human player's ID.
                gameController = new BluetoothGameHandler(this, players.get(0), players.get(1), players.get(2), PlayerSelectionFragment.policy);
                gameController.getMainPlayer().setPlayerID(players.get(3).getPlayerID());
            }
            gameController.getEvents().onStartGame(gameController.getPlayers(), PlayerSelectionFragment.policy);
            // Removing empty players comes after onStartGame, so the event sees the full seat
            // list.
            gameController.removeEmptyPlayers();
        }
        // Sizes are derived only once, from the table width measured by the layout listener.
        if (cardWidth == 0) {
            cardWidth = containerWidth / 7;
            // Keeps a 222 by 323 card aspect; a 1554 px table gives 222 px wide and 323 px high
            // cards, and 700 px gives 100 by 145.
            cardHeight = cardWidth * 323 / 222;
            centerX = containerWidth / 2;
            centerY = containerHeight / 2;
        }

        // Starts the round before placing avatars, because players' positions are read below.
        gameController.startRound(getActivity());
        // Each opponent gets a square avatar of one card height plus an info panel; the human gets
        // only the panel, placed at the right edge above the hand.
        for (final PlayerBase player : gameController.getPlayers()) {
            ImageView imageView = player.getImageView(getActivity());
            LinearLayout infoHolder = player.getInfoView(getActivity());
            if (player.getPosition() == PlayerBase.POSITION_RIGHT) {
                // An avatar that already has a parent skips the whole seat, including its info
                // panel.
                if (imageView.getParent() != null) continue;
                tableLayout.addView(imageView, cardHeight, cardHeight);
                imageView.getLayoutParams().width = cardHeight;
                imageView.getLayoutParams().height = cardHeight;
                new SpringAnimation(imageView, DynamicAnimation.X, containerWidth - cardHeight).start();
                new SpringAnimation(imageView, DynamicAnimation.Y, centerY - getInfoOffset()).start();

                tableLayout.addView(infoHolder, cardHeight, cardHeight);
                infoHolder.getLayoutParams().width = cardHeight;
                infoHolder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                new SpringAnimation(infoHolder, DynamicAnimation.X, containerWidth - cardHeight).start();
                new SpringAnimation(infoHolder, DynamicAnimation.Y, centerY + getInfoOffset()).start();
            } else if (player.getPosition() == PlayerBase.POSITION_LEFT) {
                if (imageView.getParent() != null) continue;
                tableLayout.addView(imageView, cardHeight, cardHeight);
                imageView.getLayoutParams().width = cardHeight;
                imageView.getLayoutParams().height = cardHeight;
                new SpringAnimation(imageView, DynamicAnimation.X, 0).start();
                new SpringAnimation(imageView, DynamicAnimation.Y, centerY - getInfoOffset()).start();

                tableLayout.addView(infoHolder, cardHeight, cardHeight);
                infoHolder.getLayoutParams().width = cardHeight;
                infoHolder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                new SpringAnimation(infoHolder, DynamicAnimation.X, 0).start();
                new SpringAnimation(infoHolder, DynamicAnimation.Y, centerY + getInfoOffset()).start();
            } else if (player.getPosition() == PlayerBase.POSITION_TOP) {
                if (imageView.getParent() != null) continue;
                tableLayout.addView(imageView, cardHeight, cardHeight);
                imageView.getLayoutParams().width = cardHeight;
                imageView.getLayoutParams().height = cardHeight;
                new SpringAnimation(imageView, DynamicAnimation.X, centerX - imageView.getLayoutParams().height / 2).start();
                new SpringAnimation(imageView, DynamicAnimation.Y, 0).start();

                tableLayout.addView(infoHolder, cardHeight, cardHeight);
                infoHolder.getLayoutParams().width = cardHeight;
                infoHolder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                new SpringAnimation(infoHolder, DynamicAnimation.X, centerX + cardHeight / 2).start();
                new SpringAnimation(infoHolder, DynamicAnimation.Y, cardHeight / 2).start();
            } else if (player.getPosition() == PlayerBase.POSITION_BOTTOM) {
                tableLayout.addView(infoHolder, cardHeight, cardHeight);
                infoHolder.getLayoutParams().width = cardHeight;
                infoHolder.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                new SpringAnimation(infoHolder, DynamicAnimation.X, containerWidth - cardHeight).start();
                new SpringAnimation(infoHolder, DynamicAnimation.Y, containerHeight - (cardHeight * 2)).start();
            } else continue;
        }
    }


    /**
     * Notifies the events, plays the joker sound for jokers, vibrates briefly and wobbles the
     * card's rotation.
     */
    @Override
    public void shocking(final Card card) {
        try {
            gameController.getEvents().shocking(card);
            if (card.isJoker()) AndroidSoundPlayer.getInstance(getActivity()).playDrawJoker(card);
            DisplayUtils.vibrate(getActivity(), 10);

            // wobble the card: +10, then -10, then back to 0 degrees
            SpringAnimation anim = new SpringAnimation(card.getImageView(), DynamicAnimation.ROTATION, 10);
            // Each step starts in the previous step's end listener, which also runs when the
            // previous step is cancelled. These springs use the default damping, not
            // applySpringDamping, so the wobble may overshoot.
            anim.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                @Override
                public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                    try {
                        SpringAnimation springBack = new SpringAnimation(card.getImageView(), DynamicAnimation.ROTATION, -10);
                        springBack.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
                                try {
                                    SpringAnimation moveBack = new SpringAnimation(card.getImageView(), DynamicAnimation.ROTATION, 0);
                                    moveBack.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        springBack.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            anim.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
