package de.welrivan.inform.trust.aus.processor;

import android.content.Context;
import android.content.Intent;

import de.welrivan.inform.trust.aus.metadata.FeatureGroup;

import java.util.List;

/**
 * An IIntentMatcher provides actions and can process intents.
 * If the Intent was processed, one or more FeaturGroup can be
 * returned.
 */
interface IIntentMatcher {

    /**
     * List all action this class can handle. These actions will
     * be matched with incoming Intent: intent.getAction()
     * @return The handled actions.
     */
    public List<String> getActions();


    /**
     * Process an Intent and return the resulting FeatureGroups.
     * @param context The Context.
     * @param intent The Intent.
     * @return A list of FeatureGroups.
     */
    public List<FeatureGroup> processIntent(Context context, Intent intent);

}
