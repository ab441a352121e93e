/*
 * Drives a two-choice voting game through static state shared by every method, so init must store
 * the Activity before any other call. setGameState swaps the visible screens: 0 shows the loader,
 * 2 the main screen, 3 the rating list, and anything else the menu. Starting state 0, or casting a
 * vote, fetches a battle through sendRequest. Its response handler decodes two images, scores and
 * names into the static fields, then calls a callback that moves to nextGameState. The flags
 * answered, showed and loaded coordinate the timed steps, so the next button appears only once the
 * scores are revealed and a new battle has arrived.
 */
package com.ixritec.votemonster;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.loopj.android.image.SmartImageView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameStateManager {
    /**
     * Reassigned on every getVar and setVar call rather than cached once.
     */
    private static SharedPreferences sPref = null;

    public static Activity context = null;

    /**
     * setGameState copies the old value into prevGameState before overwriting this one.
     */
    public static int gameState = 0;
    public static int prevGameState = 0;
    /**
     * The state the battle-load callback switches to: 1 after the first load from state 0, 2 after
     * a vote.
     */
    public static int nextGameState = 0;

    public static LayoutInflater inflater;
    /**
     * Blocks further votes from the moment answer runs until the shrink animation started by
     * showNext ends.
     */
    public static boolean answered = false;
    /**
     * Set when the scores for the current battle have been revealed; btn_next appears only when
     * both this and loaded are true, shown by whichever step sets its flag last.
     */
    public static boolean showed = false;
    public static boolean loaded = false;

    private static Bitmap variant1 = null;
    private static Bitmap variant2 = null;

    private static int score1 = 0;
    private static int score2 = 0;
    private static String name1s = "";
    private static String name2s = "";

    private static ScaleAnimation win_anim = null;
    private static ScaleAnimation lose_anim = null;
    private static ScaleAnimation show_anim = null;
    private static ScaleAnimation init_anim = null;
    private static AlphaAnimation a_anim = null;

    private static String android_id = "";

    // One queue, and its dispatcher threads, for every request
    private static RequestQueue queue = null;

    // Correctly show likes
    private static Handler showlikeHdl = new Handler();
    /**
     * Runs 400 ms after a vote. It pops both score panels in from zero to full size and writes the
     * updated scores. It then marks showed, and if the next battle has already arrived, swaps the
     * spinner for the next button.
     */
    private static Runnable showlikeRun = new Runnable() {
        @Override
        public void run() {
            if (show_anim == null) {
                show_anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                show_anim.setDuration(400);
                show_anim.setFillAfter(true);
            }

            context.findViewById(R.id.variant_1_likes).setVisibility(View.VISIBLE);
            context.findViewById(R.id.variant_2_likes).setVisibility(View.VISIBLE);
            // Clearing first lets the shared animation restart even if a previous run is still in
            // progress.
            context.findViewById(R.id.variant_1_likes).clearAnimation();
            context.findViewById(R.id.variant_2_likes).clearAnimation();

            context.findViewById(R.id.variant_1_likes).startAnimation(show_anim);
            context.findViewById(R.id.variant_2_likes).startAnimation(show_anim);


            ((TextView) context.findViewById(R.id.variant_1_text)).setText(String.valueOf(score1));
            ((TextView) context.findViewById(R.id.variant_2_text)).setText(String.valueOf(score2));

            showed = true;

            if (loaded) {
                context.findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
                context.findViewById(R.id.loader).setVisibility(View.INVISIBLE);
            }
        }
    };


    // Load new battles
    private static Handler loadHdl = new Handler();
    /**
     * Posted by the vote callback in answer, so the next battle is requested 1500 ms after the
     * vote response.
     */
    private static Runnable loadRun = new Runnable() {
        @Override
        public void run() {
            loadBattle();
        }
    };

    public static void init(Activity ctx) {
        context = ctx;
    }

    private static int progress = 0;
    private static Handler progHandler = new Handler();
    private static Runnable progRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Any state other than 0, 2 or 3 falls to the default branch and is recorded as 1.
     */
    public static void setGameState(int state) {
        switch (state) {
            case 0:
                context.findViewById(R.id.screen_loader).setVisibility(View.VISIBLE);
                context.findViewById(R.id.screen_menu).setVisibility(View.INVISIBLE);
                context.findViewById(R.id.screen_main).setVisibility(View.INVISIBLE);
                context.findViewById(R.id.rating_screen).setVisibility(View.INVISIBLE);

                // The first battle load's callback therefore opens the menu once the images are
                // in.
                nextGameState = 1;

                showNext();
                loadBattle(true);
                break;
            case 2:
                // Reached from the battle-load callback after a vote, so this clears the loaded
                // flag that sendRequest set just before.
                loaded = false;
                context.findViewById(R.id.screen_loader).setVisibility(View.INVISIBLE);
                context.findViewById(R.id.screen_menu).setVisibility(View.INVISIBLE);
                context.findViewById(R.id.screen_main).setVisibility(View.VISIBLE);

                break;
            case 3:
                context.findViewById(R.id.screen_loader).setVisibility(View.VISIBLE);
                context.findViewById(R.id.screen_menu).setVisibility(View.INVISIBLE);
                context.findViewById(R.id.rating_screen).setVisibility(View.INVISIBLE);

                loadRating();
                break;
            default:
                state = 1;

                // Puts any decoded images into the two image views before the menu becomes
                // visible.
                if (variant1 != null)
                    ((ImageView) context.findViewById(R.id.variant_1)).setImageBitmap(variant1);
                if (variant2 != null)
                    ((ImageView) context.findViewById(R.id.variant_2)).setImageBitmap(variant2);

                context.findViewById(R.id.screen_loader).setVisibility(View.INVISIBLE);
                context.findViewById(R.id.screen_menu).setVisibility(View.VISIBLE);
                context.findViewById(R.id.screen_main).setVisibility(View.INVISIBLE);

                break;
        }

        // Taken before gameState is overwritten, so it holds the screen being left.
        prevGameState = gameState;
        gameState = state;
    }

    public static int getGameState() {
        return gameState;
    }

    public static void loadBattle() {
        loadBattle(false);
    }

    /**
     * Hides the next button and shows the spinner until the battle branch of sendRequest hides it
     * again. The callback switches to nextGameState, while the error callback does nothing.
     */
    public static void loadBattle(boolean shows) {
        loaded = false;

        context.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
        context.findViewById(R.id.loader).setVisibility(View.VISIBLE);

        // The URL ends in "&" so that sendRequest can append its k1 and k2 parameters directly.
        sendRequest(context.getString(R.string.db_url) + "/getbattle.php?p=" + context.getPackageName() + "&", "", new GSCallback() {
            @Override
            public void callback() {
                setGameState(nextGameState);
            }

            @Override
            public void error() {

            }
        });
    }

    public static void loadRating() {
        context.findViewById(R.id.screen_loader).setVisibility(View.VISIBLE);

        // The rating list is filled in by the rating branch of sendRequest before this callback
        // reveals the rating screen.
        sendRequest(context.getString(R.string.db_url) + "/getrating.php?p=" + context.getPackageName() + "&", "", new GSCallback() {
            @Override
            public void callback() {
                context.findViewById(R.id.rating_screen).setVisibility(View.VISIBLE);
                context.findViewById(R.id.screen_menu).setVisibility(View.INVISIBLE);

                context.findViewById(R.id.screen_loader).setVisibility(View.INVISIBLE);
            }

            @Override
            public void error() {

            }
        });
    }

    /**
     * Choice 1 or 2 increments that side's local score, animates that image as the winner and
     * sends its name as ans. Any other value still locks voting and sends an empty answer.
     */
    public static void answer(int choice) {
        if (answered) return;

        answered = true;

        if (win_anim == null) {
            win_anim = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            win_anim.setDuration(500);
            win_anim.setFillAfter(true);
        }

        if (lose_anim == null) {
            lose_anim = new ScaleAnimation(0.9f, 0.6f, 0.9f, 0.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            lose_anim.setDuration(500);
            lose_anim.setFillAfter(true);
        }

        context.findViewById(R.id.variant_1).clearAnimation();
        context.findViewById(R.id.variant_2).clearAnimation();

        String answer = "";

        if (choice == 1) {
            ((TextView) context.findViewById(R.id.variant_1_text)).setText(String.valueOf(++score1));

            context.findViewById(R.id.variant_1).startAnimation(win_anim);
            context.findViewById(R.id.variant_2).startAnimation(lose_anim);

            answer = name1s;
        } else if (choice == 2) {
            ((TextView) context.findViewById(R.id.variant_2_text)).setText(String.valueOf(++score2));

            context.findViewById(R.id.variant_1).startAnimation(lose_anim);
            context.findViewById(R.id.variant_2).startAnimation(win_anim);

            answer = name2s;
        }

        // Removing before posting leaves at most one pending score reveal.
        showlikeHdl.removeCallbacks(showlikeRun);
        showlikeHdl.postDelayed(showlikeRun, 400);

        // The answer is also passed as add, so it becomes part of the MD5 input that produces k2.
        sendRequest(context.getString(R.string.db_url) + "/setbattle.php?p=" + context.getPackageName() + "&ans=" + answer + "&",
                answer, new GSCallback() {
                    @Override
                    public void callback() {
                        // Runs for any parsed response, after which the next battle loads 1500 ms
                        // later and its callback opens state 2.
                        nextGameState = 2;

                        loadHdl.removeCallbacks(loadRun);
                        loadHdl.postDelayed(loadRun, 1500);
                    }

                    @Override
                    public void error() {

                    }
                });
    }

    /**
     * Resets the view for a new battle and asks MainActivity to show an ad, so context must be a
     * MainActivity. It clears showed and loaded and fades the flash overlay out. It also hides the
     * score panels and buttons, shows the stored images, and shrinks both images to 90%. answered
     * is cleared only when that shrink ends, so voting reopens after the animation.
     */
    public static void showNext() {
        ((MainActivity) context).showAd();

        showed = false;
        loaded = false;

        if (a_anim == null) {
            a_anim = new AlphaAnimation(1.0f, 0.0f);
            a_anim.setDuration(500);
            a_anim.setFillAfter(true);

            // The listener is attached only when a_anim is first created, so each later run reuses
            // the same instance; it hides the overlay once the fade ends.
            a_anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    context.findViewById(R.id.flash).setVisibility(View.INVISIBLE);
                }
            });
        }

        context.findViewById(R.id.flash).clearAnimation();

        context.findViewById(R.id.flash).setVisibility(View.VISIBLE);
        context.findViewById(R.id.flash).startAnimation(a_anim);

        // Hide likes
        context.findViewById(R.id.variant_1_likes).clearAnimation();
        context.findViewById(R.id.variant_2_likes).clearAnimation();

        context.findViewById(R.id.variant_1_likes).setVisibility(View.INVISIBLE);
        context.findViewById(R.id.variant_2_likes).setVisibility(View.INVISIBLE);

        context.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
        context.findViewById(R.id.loader).setVisibility(View.INVISIBLE);

        // Images from the latest battle response, if any, replace what the views showed before.
        if (variant1 != null)
            ((ImageView) context.findViewById(R.id.variant_1)).setImageBitmap(variant1);
        if (variant2 != null)
            ((ImageView) context.findViewById(R.id.variant_2)).setImageBitmap(variant2);

        if (init_anim == null) {
            init_anim = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            init_anim.setDuration(500);
            init_anim.setFillAfter(true);

            init_anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    answered = false;
                }
            });
        }

        context.findViewById(R.id.variant_1).startAnimation(init_anim);
        context.findViewById(R.id.variant_2).startAnimation(init_anim);
    }

    private static void sendRequest(String url, String add, final GSCallback callback) {
        // The queue is created on first use and then reused for every later request.
        if (queue == null) queue = Volley.newRequestQueue(context);

        // k1 is the current time in milliseconds, and k2 is the zero-padded MD5 hex of k1, then
        // add, then SALT, in that order. For example, k1 "12345" with add "cat" hashes "12345cat"
        // followed by SALT.
        String k1 = String.valueOf(System.currentTimeMillis());
        String k2 = "";
        String SALT = "SALT_PLACEHOLDER";

        try {
            k2 = md5Custom(k1 + add + SALT);
        } catch (Exception e) {
        }

        // If hashing throws, k2 stays empty and the request is still sent.
        final String full_url = url + "k1=" + k1 + "&k2=" + k2;

        Log.d(context.getString(R.string.tag), "Start req: " + full_url);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, full_url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(context.getString(R.string.tag), response.toString());

                        try {
                            // The "response" field picks the branch. "battle" stores images,
                            // scores and names, and "rating" rebuilds rating_list. Every branch,
                            // including unknown values, ends by calling callback; only a
                            // JSONException, such as a missing field, calls error.
                            if (response.get("response").toString().equals("battle")) {
                                // Each logo arrives Base64-encoded; the image views are only
                                // updated for bitmaps that are not null.
                                byte[] decodedString = Base64.decode(response.get("logo1").toString(), Base64.DEFAULT);
                                variant1 = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                                decodedString = Base64.decode(response.get("logo2").toString(), Base64.DEFAULT);
                                variant2 = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                                score1 = response.getInt("score1");
                                score2 = response.getInt("score2");

                                name1s = response.getString("name1");
                                name2s = response.getString("name2");

                                // Each battle name is stored with value 1 so the rating branch can
                                // later look it up as a key.
                                setVar(name1s, "1");
                                setVar(name2s, "1");

                                showActiveBattles();

                                loaded = true;

                                context.findViewById(R.id.loader).setVisibility(View.INVISIBLE);

                                // If the scores are already revealed, this arrival is the last
                                // condition for showing the next button.
                                if (showed)
                                    context.findViewById(R.id.btn_next).setVisibility(View.VISIBLE);

                                callback.callback();

                            } else if (response.get("response").toString().equals("rating")) {
                                JSONArray jArray = response.getJSONArray("rating");
                                LinearLayout ratings = context.findViewById(R.id.rating_list);
                                ratings.removeAllViews();

                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject json_data = jArray.getJSONObject(i);
                                    Log.d(context.getString(R.string.tag), json_data.toString());

                                    // inflater must already be assigned when a rating response
                                    // arrives, because this class never sets it.
                                    LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.rating_item, null);

                                    ((TextView) ll.findViewById(R.id.rating_text)).setText("Rating: " + (i + 1) + "\nVote: " + json_data.getInt("v"));

                                    // The server image is loaded only when the entry's url was
                                    // stored by setVar, which happens for each battle name
                                    // received; otherwise the bundled placeholder drawable is
                                    // shown.
                                    if (!getVar(json_data.getString("url")).equals("")) {
                                        ((SmartImageView) ll.findViewById(R.id.rating_image)).setImageUrl(context.getString(R.string.db_url) + "/" + context.getPackageName() + "/" + json_data.getString("url"));
                                    } else {
                                        ((SmartImageView) ll.findViewById(R.id.rating_image)).setImageResource(R.drawable.ucat);
                                    }

                                    ratings.addView(ll);
                                }

                                callback.callback();
                            } else if (response.get("response").toString().equals("no_battle")) {
                                // The no_battle case runs the callback first and then hides the
                                // spinner, leaving no next button visible.
                                callback.callback();

                                context.findViewById(R.id.loader).setVisibility(View.INVISIBLE);
                            } else if (response.get("response").toString().equals("setted")) {
                                callback.callback();
                            } else {
                                callback.callback();
                            }
                        } catch (JSONException e) {
                            callback.error();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures reach only error, so the flags and spinner
                        // keep their current state.
                        callback.error();

                        Log.d(context.getString(R.string.tag), "Error: " + error.getLocalizedMessage());
                    }
                });


        jsObjRequest.setTag("TestLoader");

        queue.add(jsObjRequest);


    }

    /**
     * Reads from the preference file named "var_" plus the package name, returning "" for a
     * missing key or any exception.
     */
    public static String getVar(String key) {
        String s = "";

        try {
            sPref = context.getSharedPreferences("var_" + context.getPackageName(), Context.MODE_PRIVATE);
            s = sPref.getString(key, "");
        } catch (Exception e) {
        }

        return s;
    }

    public static void setVar(String key, String var) {
        try {
            // commit writes the change synchronously on the calling thread before returning.
            sPref = context.getSharedPreferences("var_" + context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(key, var);

            ed.commit();
        } catch (Exception e) {
        }
    }

    /**
     * A BigInteger with signum 1 treats the digest as positive, so toString(16) drops leading zero
     * digits. For example, a digest beginning with byte 0x0a yields 31 hex digits, and the loop
     * prepends one "0".
     */
    public static String md5Custom(String st) {
        MessageDigest messageDigest = null;
        byte[] digest = new byte[0];

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            // getBytes uses the platform default charset, so the hash depends on how that charset
            // encodes the input.
            messageDigest.update(st.getBytes());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        BigInteger bigInt = new BigInteger(1, digest);
        String md5Hex = bigInt.toString(16);

        // Pad with leading zeros to the full 32 hex digits
        while (md5Hex.length() < 32) {
            md5Hex = "0" + md5Hex;
        }

        return md5Hex;
    }

    /**
     * Called only from the battle branch of sendRequest once a battle has been parsed.
     */
    private static void showActiveBattles() {
        context.findViewById(R.id.screen_battle).setVisibility(View.VISIBLE);
    }


    /**
     * callback runs for any successfully parsed response, and error for a JSON parsing failure or
     * a network error.
     */
    public static interface GSCallback {
        public void callback();

        public void error();
    }
}
