// Part of the account API stand-in (AccountApiStandIn): the test run starts it once, before any
// test, on port 443 of this machine with the key that build/account-api-certificate.sh made
// (pom.xml names this listener and the JVM settings). It prints its sign-up and business invitations
// and sets them as the system properties accounts.example.signupInvite and .businessInvite, where a
// first user finds them, and hands the media server's API secret to the media stand-in.
package accountapi

import java.io.File
import java.util.function.BiFunction
import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener

class AccountApiStandInStart : RunListener() {
    private var standIn: AccountApiStandIn? = null

    override fun testRunStarted(description: Description?) {
        val keyStore = File(System.getProperty("accounts.example.keyStore") ?: return)
        standIn = AccountApiStandIn().start(keyStore, "standin".toCharArray())
        System.setProperty("accounts.example.signupInvite", standIn!!.signupInvite)
        System.setProperty("accounts.example.businessInvite", standIn!!.business.invitation)
        // The media server stand-in (stubs/voice-service) checks the grants' tokens with this secret.
        System.setProperty("voice-service.example.apiSecret", standIn!!.mediaApiSecret)
        // ... and asks here whether a participant holds its talkgroup's floor (JDK types cross the test sandbox).
        val cellular = standIn!!.cellular
        System.getProperties()["voice-service.example.floor"] = BiFunction<String, String, String?> { room, identity -> cellular.floorHint(room, identity) }
        println("Account API stand-in at https://accounts.example/api/v1; sign-up invitation: ${standIn!!.signupInvite}; " +
            "business invitation: ${standIn!!.business.invitation}")
    }

    override fun testRunFinished(result: Result?) {
        standIn?.stop()
    }
}
