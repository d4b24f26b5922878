/*
 * Two-method callback: Go receives the returned text on success and Error receives an error
 * message, as Paddy_Posting_Data.Done uses them.
 */
package info.cyvilia.mobile_kiosk;

interface Paddy_Callback {
    public void Go(String Returned_Text);
    public void Error(String Error_Text);
}
