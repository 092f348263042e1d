package de.welrivan.inform.trust.aus.processor;

import android.content.Context;
import android.content.Intent;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The IntentProcessor dispatches intents to the IIntentMatcher
 * registered for their action.
 */
public class IntentProcessor {

  /**
   * Hashtable rejects null keys and values, so a matcher listing a null action makes
   * registerProcessor throw NullPointerException.
   */
  private Map<String, IIntentMatcher> mMap = new Hashtable<String, IIntentMatcher>();

  /**
   * Register a matcher for all of its actions.
   * 
   * @param matcher The IIntentMatcher to register.
   */
  public void registerProcessor(final IIntentMatcher matcher) {
    if (matcher == null)
      return;

    List<String> actions = matcher.getActions();
    if (actions == null || actions.size() <= 0)
      return;

    for (String action : actions) {
      // Each action keeps only one matcher: a later registration that lists the same action
      // replaces the earlier one.
      mMap.put(action, matcher);
    }
  }

  /**
   * @return Every action that a registered matcher handles.
   */
  public List<String> getActions() {
    return new ArrayList<String>(mMap.keySet());
  }

  /**
   * Process an Intent with the matcher registered for its action.
   * 
   * @param context The Context.
   * @param intent The Intent.
   * @return The FeatureGroups, or null if no matcher handles the intent.
   */
  public List<FeatureGroup> processIntent(final Context context, final Intent intent) {
    if (intent == null || intent.getAction() == null) {
      return null;
    }

    String action = intent.getAction();

    if (action != null) {
      IIntentMatcher matcher = mMap.get(action);

      if (matcher != null) {
        // Only the matcher registered for this exact action string is called. Its result is
        // returned unchanged, so it may be an empty list.
        return matcher.processIntent(context, intent);
      }
    }

    return null;
  }
}
