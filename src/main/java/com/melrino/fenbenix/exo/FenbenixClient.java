/*
 * Builds a player provider around an ExoFenbenixPlayer, an ad Config, a user agent and the
 * interaction views from the Builder, then creates a FenbenixWrapper and attaches a global event
 * listener to its event pipeline. start() picks an advertising-ID provider, and its callback leads
 * to resolveUrl. That method asks the wrapper to resolve the source URL, then on the main thread
 * logs each result, builds a FenbenixSource, passes it to the caller and initializes playback. The
 * volatile released flag is shared between release() and these asynchronous steps so that late
 * results are dropped.
 */
package com.melrino.fenbenix.exo;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.HandlerCompat;

import com.fenbenix.core.Config;
import com.fenbenix.core.Fenbenix;
import com.fenbenix.core.adapter.PlayerProvider;
import com.fenbenix.core.module.dfp.DfpConfig;
import com.fenbenix.core.module.infrastructure.UrlProviderRequest;
import com.fenbenix.core.module.omid.obstruction.ViewType;
import com.fenbenix.core.player.PlayerMode;
import com.fenbenix.core.player.PlayerProviderImpl;
import com.melrino.fenbenix.exo.debug.OverlayLogger;
import com.melrino.fenbenix.exo.events.GlobalEventCallback;
import com.melrino.fenbenix.exo.events.GlobalEventListener;
import com.melrino.fenbenix.exo.models.AppConfig;
import com.melrino.fenbenix.exo.models.CustomInteractionViews;
import com.melrino.fenbenix.exo.models.Dfp;
import com.melrino.fenbenix.exo.player.CallToActionButton;
import com.melrino.fenbenix.exo.player.ExoFenbenixPlayer;
import com.melrino.fenbenix.exo.player.SingleAdTimerControl;
import com.melrino.fenbenix.exo.source.AndroidxAdvertiserProvider;
import com.melrino.fenbenix.exo.source.FenbenixSource;
import com.melrino.fenbenix.exo.source.IFenbenixSourceCallback;
import com.melrino.fenbenix.exo.source.PlayserviceAdvertiserProvider;
import com.melrino.fenbenix.exo.util.FenbenixUtil;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a host Player to the Fenbenix ad layer. Build it with Builder, call start() to resolve the
 * stream URL, and call release() when finished.
 */
public class FenbenixClient {

  private final PlayerProvider playerProvider;

  @NonNull private final FenbenixWrapper fenbenix;
  @NonNull private final AppConfig appConfig;
  @NonNull private final String sourceUrl;
  @NonNull private final CustomInteractionViews customInteractionViews;
  @NonNull private final Handler handlerMainThread;
  private final boolean debug;
  @Nullable private final String userAgent;
  /**
   * Volatile so that a write in release() is visible to reads in the advertising-ID callback and
   * in tasks posted to the main thread, whichever thread runs them.
   */
  private volatile boolean released;

  private FenbenixClient(final Builder builder) {
    ExoFenbenixPlayer exoFenbenixPlayer = new ExoFenbenixPlayer.Factory(builder.player).create();
    this.playerProvider = new PlayerProviderImpl(exoFenbenixPlayer, builder.playerSurface);

    // Stays null when no Dfp was set on the Builder, and Config is then built with a null DFP
    // setting.
    @Nullable DfpConfig dfpConfig = null;
    if (builder.dfp != null) {
      dfpConfig = new DfpConfig();
      dfpConfig.playerType = builder.dfp.getPlayerType();
      dfpConfig.playerVersion = builder.dfp.getPlayerVersion();
      dfpConfig.descriptionUrl = builder.dfp.getDescriptionUrl();
    }

    debug = builder.debug;

    // A null or empty builder value falls back to a generated agent, so setUserAgent("") behaves
    // like not calling it and uses createUserAgent(appConfig).
    if (builder.userAgent != null && !builder.userAgent.isEmpty()) {
      userAgent = builder.userAgent;
    } else {
      userAgent = FenbenixUtil.createUserAgent(builder.appConfig);
    }

    Config config =
        new Config.Builder()
            .setDfp(dfpConfig)
            .setPlayerProvider(playerProvider)
            .setLogger(builder.overlayLogger)
            .setUserAgent(userAgent)
            .setFriendlyObstructions(builder.friendlyObstructions)
            .build();
    appConfig = builder.appConfig;
    sourceUrl = builder.sourceUrl;
    // A missing button or timer control is replaced by one built with Builder(true), so
    // CustomInteractionViews always receives two objects.
    CallToActionButton callToActionButton =
        builder.callToActionButton == null
            ? new CallToActionButton.Builder(true).build()
            : builder.callToActionButton;
    SingleAdTimerControl singleAdTimerControl =
        builder.singleAdTimerControl == null
            ? new SingleAdTimerControl.Builder(true).build()
            : builder.singleAdTimerControl;
    customInteractionViews = new CustomInteractionViews(callToActionButton, singleAdTimerControl);

    // Handler for the main looper whose messages are asynchronous, so posted tasks are not held
    // back by synchronization barriers.
    handlerMainThread = HandlerCompat.createAsync(Looper.getMainLooper());

    fenbenix = new FenbenixWrapper(playerProvider, config);
    // The callback may be null here, because setEventListener accepts null and the listener is
    // created either way.
    GlobalEventListener globalEventListener = new GlobalEventListener(builder.globalEventCallback);
    fenbenix.getEventPipeline().addGlobalEvents(globalEventListener);
  }

  /**
   * Reads the context from the provider's player view, so that view must exist before this is
   * called; the callback is invoked later on the main thread once the URL is resolved.
   */
  public void start(IFenbenixSourceCallback callback) {
    Fenbenix.logger.log("Fenbenix: init starting - v:1.1.1");

    Fenbenix.logger.log("Fenbenix: NATIVE get fenbenix source");
    // The AndroidX advertising-ID provider is used when it is available, otherwise the Play
    // services provider; both hand the ID and the limit-ad-tracking flag to the same resolveUrl
    // path.
    if (AndroidxAdvertiserProvider.isAvailable(playerProvider.getPlayerView().getContext())) {
      AndroidxAdvertiserProvider.getFenbenixSource(
          sourceUrl,
          playerProvider.getPlayerView().getContext(),
          (advertisingID, isLAT) -> resolveUrl(advertisingID, isLAT, callback));
    } else {
      PlayserviceAdvertiserProvider.getFenbenixSource(
          sourceUrl,
          playerProvider.getPlayerView().getContext(),
          (advertisingID, isLAT) -> resolveUrl(advertisingID, isLAT, callback));
    }
  }

  private void resolveUrl(
      String advertisingID, boolean isLAT, IFenbenixSourceCallback sourceCallback) {
    // Skips sending the resolve request at all when release() has already run.
    if (released) return;
    Fenbenix.logger.log("Fenbenix: NATIVE Resolve");
    fenbenix.resolveUrl(
        new UrlProviderRequest(
            sourceUrl,
            (response) -> {
              // Posts to the main thread so that logging, the caller's callback and fenbenix.init
              // all run there.
              handlerMainThread.post(
                  () -> {
                    // An answer that comes after release() is dropped.
                    if (released) return;
                    // Logs the success flag for every key in the response data, and the message
                    // only when it is non-null and non-empty.
                    for (String key : response.getData().keySet()) {
                      Fenbenix.logger.log(
                          "Fenbenix: " + key + " resolved: " + response.getData().get(key).isSuccess());
                      String message = response.getData().get(key).getMessage();
                      if (message != null && !message.isEmpty()) {
                        Fenbenix.logger.log("Fenbenix: resolve message: " + message);
                      }
                    }

                    @NonNull FenbenixSource source;
                    // Uses the user agent chosen in the constructor when it is non-empty;
                    // otherwise the source is built from the application id and version in
                    // appConfig.
                    if (userAgent != null && !userAgent.isEmpty()) {
                      source =
                          new FenbenixSource(
                              response.getUrl(), advertisingID, isLAT, userAgent);
                    } else {
                      source =
                          new FenbenixSource(
                              response.getUrl(),
                              advertisingID,
                              isLAT,
                              appConfig.getApplicationId(),
                              appConfig.getAppVersion());
                    }
                    // The caller receives the source before the player is initialized with its
                    // URI.
                    sourceCallback.onSourceReceived(source);
                    loadPlayer(source.getSourceUri().toString());
                  });
            }));
  }

  /**
   * Passes the interaction views and the debug flag fixed in the constructor, so changing them
   * requires a new client.
   */
  private void loadPlayer(String url) {
    fenbenix.init(url, customInteractionViews, debug);
  }

  /**
   * Does nothing when the provider has no OMID view callback. An INVISIBLE view is reported as
   * NOT_VISIBLE, while both VISIBLE and GONE views are reported as OTHER.
   */
  public void registerObstructionRuntime(View view) {
    if (playerProvider.getOmidViewCallback() != null) {
      ViewType type = ViewType.OTHER;
      if (view.getVisibility() == View.INVISIBLE) {
        type = ViewType.NOT_VISIBLE;
      }
      playerProvider.getOmidViewCallback().onViewAdded(view, type);
    }
  }

  /**
   * A no-op when the provider has no OMID view callback.
   */
  public void unregisterObstructionRuntime(View view) {
    if (playerProvider.getOmidViewCallback() != null) {
      playerProvider.getOmidViewCallback().onViewRemoved(view);
    }
  }

  /**
   * Maps true to Pip and false to Default, and sets the provider's mode before the wrapper's.
   */
  public void pipMode(boolean enabled) {
    PlayerMode pipMode = enabled ? PlayerMode.Pip : PlayerMode.Default;
    playerProvider.setPlayerMode(pipMode);
    fenbenix.setPlayerMode(pipMode);
  }

  /**
   * The flag is set before the wrapper is released, so callbacks still in flight return early.
   */
  public void release() {
    released = true;
    fenbenix.release();
  }

  /**
   * Every field is optional here and build() checks none of them; the client constructor reads
   * them directly.
   */
  public static class Builder {

    @Nullable private AppConfig appConfig;
    @Nullable private Player player;
    @Nullable private String sourceUrl;
    @Nullable private OverlayLogger overlayLogger;
    @Nullable private Dfp dfp;
    @Nullable private String userAgent;
    private boolean debug;
    @Nullable private CallToActionButton callToActionButton;
    @Nullable private SingleAdTimerControl singleAdTimerControl;
    @Nullable private View playerSurface;
    @Nullable private List<View> friendlyObstructions;
    @Nullable private GlobalEventCallback globalEventCallback;

    public FenbenixClient.Builder setEventListener(@Nullable GlobalEventCallback callback) {
      globalEventCallback = callback;
      return this;
    }

    public FenbenixClient.Builder setAppConfig(@Nullable AppConfig appConfig) {
      this.appConfig = appConfig;
      return this;
    }

    public FenbenixClient.Builder setPlayer(@Nullable Player player) {
      this.player = player;
      return this;
    }

    public FenbenixClient.Builder setPlayerSurface(@Nullable View playerSurface) {
      this.playerSurface = playerSurface;
      return this;
    }

    public FenbenixClient.Builder setSourceUrl(@Nullable String sourceUrl) {
      this.sourceUrl = sourceUrl;
      return this;
    }

    public FenbenixClient.Builder setOverlayLogger(@Nullable OverlayLogger overlayLogger) {
      this.overlayLogger = overlayLogger;
      return this;
    }

    public FenbenixClient.Builder setDfp(@Nullable Dfp dfp) {
      this.dfp = dfp;
      return this;
    }

    public FenbenixClient.Builder setUserAgent(@Nullable String userAgent) {
      this.userAgent = userAgent;
      return this;
    }

    public FenbenixClient.Builder setDebugMode(boolean enabled) {
      this.debug = enabled;
      return this;
    }

    /**
     * Accepts an ArrayList but stores it as a List, which is passed to Config unchanged.
     */
    public FenbenixClient.Builder setFriendlyObstructions(
        @Nullable ArrayList<View> friendlyObstructions) {
      this.friendlyObstructions = friendlyObstructions;
      return this;
    }

    public FenbenixClient.Builder setCallToActionButton(
        @Nullable CallToActionButton callToActionButton) {
      this.callToActionButton = callToActionButton;
      return this;
    }

    public FenbenixClient.Builder setSingleAdTimerControl(
        @Nullable SingleAdTimerControl singleAdTimerControl) {
      this.singleAdTimerControl = singleAdTimerControl;
      return this;
    }

    /**
     * Each call creates a new client with its own player wrapper, provider and handler.
     */
    public FenbenixClient build() {
      return new FenbenixClient(this);
    }
  }
}
