// Part of the account API stand-in (AccountApiStandIn): the test run starts it once, before any
// test, on port 443 of this machine with the key that build/account-api-certificate.sh made
// (pom.xml names this listener and the JVM settings). It prints its sign-up invitation and sets it
// as the system property accounts.example.signupInvite, where a first user finds it.
package accountapi

import java.io.File
import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener

class AccountApiStandInStart : RunListener() {
    private var standIn: AccountApiStandIn? = null

    override fun testRunStarted(description: Description?) {
        val keyStore = File(System.getProperty("accounts.example.keyStore") ?: return)
        standIn = AccountApiStandIn().start(keyStore, "standin".toCharArray())
        System.setProperty("accounts.example.signupInvite", standIn!!.signupInvite)
        println("Account API stand-in at https://accounts.example/api/v1; sign-up invitation: ${standIn!!.signupInvite}")
    }

    override fun testRunFinished(result: Result?) {
        standIn?.stop()
    }
}
