/*
 * Presents a suppression as a list entry titled by its reason, with a subtitle built from its
 * suppression type and duration.
 */
package com.syderia.enforcement.viewmodel;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.Suppression;
import com.syderia.enforcement.model.SuppressionType;

public class SuppressionItem extends CheckedAdapterItem<Suppression> {

    public SuppressionItem(Suppression suppression) {
        super(suppression);
    }

    @Override
    public String getDescription() {
        return getItem().getReason();
    }

    @Override
    public String getSubDescription() {
        return getDetailTextForSuppression(this.getItem());
    }

    /**
     * Entire-occupation suppressions get a fixed text; sub-duration and duration types get a
     * formatted duration only when their minutes are positive, and any other case yields an empty
     * string.
     */
    private static String getDetailTextForSuppression(Suppression suppression){

        String detailText = "";
        // Minutes are converted to seconds for the formatter; for example, 90 minutes become 5400
        // seconds.
        int suppressionDurationInSeconds = suppression.getMinutesToSuppress() * 60;

        if (suppression.getSuppressionType() == SuppressionType.SuppressionTypeSuppressForOccupation) {
            detailText = "Suppress for entire occupation";

        } else if (suppression.getSuppressionType() == SuppressionType.SuppressionTypeSuppressForSubDurationOfOccupation){
            if (suppression.getMinutesToSuppress() > 0) {
                detailText = String.format("Suppress for %s of occupation", Constants.getShortTimeFormatFromTimeInterval(suppressionDurationInSeconds));
            }

        } else if (suppression.getSuppressionType() == SuppressionType.SuppressionTypeSuppressForDuration) {
            if (suppression.getMinutesToSuppress() > 0) {
                detailText =  String.format("Suppress for %s", Constants.getShortTimeFormatFromTimeInterval(suppressionDurationInSeconds));
            }
        }

        return detailText;
    }
}
