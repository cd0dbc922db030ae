/*
 * Defines one public string constant that names the multiple-pick action.
 */
package ch.seltaren.android.traveldiary.imagepicker;

public class Action
{
    public static final String ACTION_MULTIPLE_PICK = "ch.seltaren.android.traveldiary.imagepicker.ACTION_MULTIPLE_PICK";
}
