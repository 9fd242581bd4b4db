package app.sdk.signal.aidl;

import app.sdk.signal.aidl.IAssistantCallback;

interface ISignalService {
    int getVersionCode();
    boolean isSupport();
    void sendGameInfo(String keyName, String keyValue);
    void registerAssistantCallback(IAssistantCallback callback);
    boolean unregisterAssistantCallback(IAssistantCallback callback);
}
