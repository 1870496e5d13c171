/*
 * Tests BillingHelper against a billing service that reports every account as unpaid, and tests
 * SignatureVerifier with a freshly generated RSA key pair. The asynchronous calls append their
 * results to one shared list in order, so each result is read back by index after await has idled
 * the main looper long enough for that many entries.
 */
package com.nornenix.ebook.app.pay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

/**
 * Donating over the Play billing stand-in, which answers unpaid, and the purchase signature check.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    private final List<Object> results = new ArrayList<>();

    private void await(int count) throws InterruptedException {
        // Up to 100 rounds of 20 ms, stopping once the list holds count results; the looper is
        // idled first so posted callbacks run.
        for (int i = 0; i < 100 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void unpaidStoreOwnsNothingAndRefusesThePurchase() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingHelper helper = new BillingHelper(activity, null);
        helper.startSetup(result -> results.add(result));
        await(1);
        // Setup succeeds because the service reports billing as supported.
        assertTrue(((BillingResult) results.get(0)).isSuccess());

        helper.queryInventoryAsync((result, inv) -> results.add(inv));
        await(2);
        // The inventory query gets empty purchase lists, so donate_30 has no purchase.
        assertNull(((Inventory) results.get(1)).getPurchase("donate_30"));

        // The service refuses the buy intent as unavailable, so the listener must already have
        // been called with a failed result and a null purchase; indexes 2 and 3 are read with no
        // wait.
        helper.launchPurchaseFlow(activity, "donate_30", 10001, (result, info) -> {
            results.add(result);
            results.add(info);
        }, "oid=1");
        assertFalse(((BillingResult) results.get(2)).isSuccess());
        assertNull(results.get(3));
        // no buy flow is waiting, so a purchase result handed in from outside is not taken
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{}").putExtra("INAPP_DATA_SIGNATURE", "x")));
    }

    @Test
    public void onlyDataSignedWithTheStoreKeyVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The data is signed with SHA1withRSA over its UTF-8 bytes, and both the signature and the
        // public key are passed on as Base64, the form that verify and parsePublicKey take.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String data = "{\"productId\":\"donate_30\",\"developerPayload\":\"oid=1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(SignatureVerifier.verify(SignatureVerifier.parsePublicKey(publicKey), data, signature));
        // Changing the product id in the data breaks the signature, and a key that cannot be
        // parsed must make verify return false rather than throw.
        assertFalse(SignatureVerifier.verify(SignatureVerifier.parsePublicKey(publicKey), data.replace("30", "365"), signature));
        assertFalse(SignatureVerifier.verify(SignatureVerifier.parsePublicKey("not a key"), data, signature));
    }
}
