/*
 * Calls the database handlers directly for two paths. First, each handler's SQLiteOpenHelper must
 * survive an onUpgrade call, and its table must then accept an insert. Second, a cleared buffer
 * must accept and read back new products. The buffer test calls open before every single operation
 * rather than once per handler.
 */
package com.melreTia.marketplacequicklister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.melreTia.databases.LastBuffer;
import com.melreTia.databases.ProductBuffer;
import com.melreTia.databases.ProductListHandler;
import com.melreTia.databases.ReviseBuffer;
import com.melreTia.databases.SettingsHandler;
import com.melreTia.helpers.AmazonUser;
import com.melreTia.helpers.ProductDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Vector;

/** The databases' own steps that no screen or service takes today. */
@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns a new minimal product on each call, so the same values can be inserted into several
     * tables without sharing one object.
     */
    private static ProductDetails product() {
        ProductDetails product = new ProductDetails();
        product.setAsin("B0STDIN001");
        product.setSku("SKU-DB");
        product.setPrice("9.99");
        product.setStatus("Success");
        return product;
    }

    @Test
    public void anUpgradedDatabaseIsRebuiltAndStaysUsable() throws Exception {
        ProductListHandler inventory = new ProductListHandler(context);
        LastBuffer last = new LastBuffer(context);
        ProductBuffer queue = new ProductBuffer(context);
        ReviseBuffer revise = new ReviseBuffer(context);
        SettingsHandler settings = new SettingsHandler(context);
        String failed = "";
        // The five handlers share no common type here, so open and the private helper field are
        // reached by reflection. A handler lacking either one ends the test with an exception
        // rather than an assertion.
        for (Object handler : new Object[]{inventory, last, queue, revise, settings}) {
            handler.getClass().getMethod("open").invoke(handler);
            Field field = handler.getClass().getDeclaredField("helper");
            field.setAccessible(true);
            SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(handler);
            try {
                // Forcing onUpgrade from version 1 to 2 runs each helper's upgrade path on an open
                // database. A RuntimeException is recorded by class name instead of stopping the
                // loop, so one run reports every handler that fails.
                helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
            } catch (RuntimeException e) {
                failed += handler.getClass().getSimpleName() + " ";
            }
        }
        // An empty string means no handler threw; otherwise the message lists the failing classes,
        // for example "LastBuffer ReviseBuffer ".
        assertEquals("", failed);
        Vector<ProductDetails> products = new Vector<>();
        products.add(product());
        // Each insert must return a positive row id, which shows the rebuilt table is still
        // writable. LastBuffer takes a Vector of products rather than a single one.
        assertTrue(inventory.insert(product()) > 0);
        assertTrue(last.insert(products) > 0);
        assertTrue(queue.insert(product()) > 0);
        assertTrue(revise.insert(product()) > 0);
        assertTrue(settings.insert(new AmazonUser()) > 0);
    }

    @Test
    public void aClearedBufferTakesNewProducts() {
        ProductBuffer queue = new ProductBuffer(context);
        queue.open();
        queue.insert(product());
        queue.open();
        queue.clear();
        queue.open();
        // After clear, the next insert must still succeed and the read must see exactly one row,
        // so clear removes the old rows but leaves the table usable.
        assertTrue(queue.insert(product()) > 0);
        queue.open();
        assertEquals(1, queue.readBuffer().size());

        ReviseBuffer revise = new ReviseBuffer(context);
        revise.open();
        revise.insert(product());
        revise.open();
        revise.clear();
        revise.open();
        assertTrue(revise.insert(product()) > 0);
        revise.open();
        assertEquals(1, revise.readBuffer().size());
    }
}
