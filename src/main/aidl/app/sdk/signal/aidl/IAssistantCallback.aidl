package app.sdk.signal.aidl;

interface IAssistantCallback {
    void onLogStateChange(boolean isQELogOn, boolean isQELogOnMTK);
}
