/**
 * Callbacks for a step: it was entered, became ready, or failed with an exception.
 */
interface StepListener
{
    void onEnter();

    void onReady();

    void onError(Exception e);
}
