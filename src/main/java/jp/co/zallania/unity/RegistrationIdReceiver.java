package jp.co.zallania.unity;

/**
 * Told the outcome of AdmUtility.getRegistrationId(receiver); the Unity game hands in its own.
 */
public interface RegistrationIdReceiver {

    void onRegisterCompleted(String registrationId);

    void onRegisterFailed(String error);
}
