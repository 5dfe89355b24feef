/*
 * Drives the account screen through the AppTest helpers and then checks what the screen left
 * behind in the stores, the service and the started intents. Each test begins with launch(), which
 * builds the playback service and MainActivity. Only after that can click, type and waitForText
 * find views. The tests cover a refused registration, signing in to and out of ABS, the update
 * download, the legal and project pages, and exiting the app.
 */
package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;

import org.junit.Test;

public class AccountTest extends AppTest {
    @Test
    public void registrationIsRefusedAndPlaybackStaysLocked() throws Exception {
        launch();
        click("Konto");
        type("Name", "Mia Muster");
        type("E-Mail", "mia@example.org");
        click("Kostenlos registrieren");
        // Without consent, this message appears even though the address is valid.
        waitForText("Bitte der Datenschutzerklärung zustimmen.");
        click("Ich habe die Datenschutzerklärung gelesen");
        type("E-Mail", "keine-adresse");
        click("Kostenlos registrieren");
        waitForText("Bitte eine gültige E-Mail-Adresse eingeben.");
        type("E-Mail", "mia@example.org");
        click("Kostenlos registrieren");
        // With consent and a valid address, the request gets through and the server's refusal is
        // shown.
        waitForText("Registrierung abgelehnt: Dieser Server nimmt keine Registrierungen an.");
        // A fresh RegistrationStore over the same application reads what the screen saved: access
        // stays denied, yet a 32-character installation id exists.
        RegistrationStore store = new RegistrationStore(app);
        assertFalse(store.allowed());
        assertEquals(32, store.installationId().length());
    }

    @Test
    public void signsInAndOutOfAbsAndShowsItsErrors() throws Exception {
        launch();
        click("Konto");
        // The server field starts filled with ManagementClient.DEMO, so seeing that text means the
        // account screen is up.
        waitForText(ManagementClient.DEMO);
        type("Server", "ftp://nirgends");
        click("Anmelden");
        waitForText("Bitte eine gültige Serveradresse eingeben.");
        type("Server", StandIns.abs.url);
        type("Benutzer", "demo");
        type("Passwort", "falsch");
        click("Anmelden");
        // A wrong password makes the server answer 401, and the code appears in the message.
        waitForText("Anmeldung fehlgeschlagen (401). Bitte Zugangsdaten prüfen.");
        signInAbs();
        // The playback service's own AbsApi follows the sign-in made on the screen.
        assertEquals("demo", service.api.username());
        click("Abmelden");
        waitForText(StandIns.abs.url);
        // A new AbsApi over the application and the service's instance must both report signed
        // out.
        assertFalse(new AbsApi(app).authenticated());
        assertFalse(service.api.authenticated());
    }

    @Test
    public void findsTheUpdateDownloadsItAndShowsTheVerifierError() throws Exception {
        launch();
        click("Konto");
        click("Nach Updates suchen");
        waitForText("Version 0.4.15 ist verfügbar.");
        click("Herunterladen und installieren");
        // Only the start of the verifier's message is matched, since find also accepts partial
        // text.
        waitForText("Die APK");
        File apk = new File(app.getCacheDir(), "updates/update.apk");
        assertTrue("downloaded and checked before the verifier", apk.isFile());
        // The URI comes from the FileProvider authority, which is the application id plus
        // ".updates".
        assertEquals("content://com.example.audioplayer.updates/updates/update.apk",
                FileProvider.getUriForFile(app, BuildConfig.APPLICATION_ID + ".updates", apk).toString());
    }

    @Test
    public void opensTheLegalPagesTheProjectPageAndExits() throws Exception {
        launch();
        click("Konto");
        // Each pair holds the button label and the page extra that LegalActivity must receive.
        for (String[] page : new String[][]{{"Datenschutz", "privacy"}, {"Impressum", "imprint"},
                {"Nutzungsbedingungen", "terms"}, {"Lizenzen", "licenses"}}) {
            click(page[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(LegalActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(page[1], started.getStringExtra("page"));
            // The legal activity is built from the recorded intent to show that it accepts that
            // page and does not finish at once.
            LegalActivity legal = org.robolectric.Robolectric.buildActivity(LegalActivity.class, started).setup().get();
            assertFalse(page[1], legal.isFinishing());
        }
        click("Projektseite");
        assertEquals(ManagementClient.PROJECT, shadowOf(activity).getNextStartedActivity().getDataString());
        click("App beenden");
        Intent exit = shadowOf(app).getNextStartedService();
        while (exit != null && !PlaybackService.ACTION_EXIT.equals(exit.getAction())) exit = shadowOf(app).getNextStartedService();
        assertNotNull(exit);
        assertTrue(activity.isFinishing());
        // Robolectric only records started services, so the exit intent is handed to
        // onStartCommand directly.
        service.onStartCommand(exit, 0, 1);
        assertTrue("the service stops itself", shadowOf(service).isStoppedBySelf());
    }
}
