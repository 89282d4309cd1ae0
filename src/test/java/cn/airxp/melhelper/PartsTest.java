/*
 * Unit tests for the helpers beneath the bridge and the WebView setup. They cover the feature
 * check against the provider's reported features, ProviderFactoryAdapter turning the provider's
 * handlers into boundary proxies, ParcelDataReader's sized field layout and child ranges,
 * ValueIterator reading and removing through a ValueList, and VersionParser and WhitespaceTrimmer
 * edge cases.
 */
package cn.airxp.melhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AlgorithmicDarkeningFeature;
import unnamed.ParcelDataReader;
import unnamed.ProviderFactoryAdapter;
import unnamed.ValueIterator;
import unnamed.ValueList;
import unnamed.VersionParser;
import unnamed.WhitespaceTrimmer;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    @Test
    public void featureCheckFollowsSdkAndProviderFeatures() {
        AlgorithmicDarkeningFeature feature = new AlgorithmicDarkeningFeature();
        // isSupported only checks the SDK level, which Robolectric's SDK meets.
        assertTrue(feature.isSupported());
        // Robolectric's WebView has no support library glue: no features.
        assertFalse(feature.isAvailable());

        // A provider whose class loader holds the glue reports its features.
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider",
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
                        (proxy, method, args) -> method.getName().equals("getWebViewClassLoader")
                                ? PartsTest.class.getClassLoader() : null));
        // Each isAvailable call builds a new adapter and reads the features again, so changing
        // this static takes effect on the next call.
        SupportLibReflectionUtil.features = new String[] {"ALGORITHMIC_DARKENING"};
        assertTrue(feature.isAvailable());
        SupportLibReflectionUtil.features = new String[] {"FORCE_DARK"};
        // The match is on the exact internal name, so another feature in the list does not count.
        assertFalse(feature.isAvailable());
    }

    @Test
    public void providerFactoryWrapsHandlersAsBoundaryInterfaces() {
        InvocationHandler webViewHandler = (proxy, method, args) -> null;
        InvocationHandler staticsHandler = (proxy, method, args) -> null;
        InvocationHandler converterHandler = (proxy, method, args) -> null;
        List<WebView> created = new ArrayList<>();
        // Each method returns its own distinct handler, so assertSame can tell which handler backs
        // which proxy.
        ProviderFactoryAdapter adapter = new ProviderFactoryAdapter(new WebViewProviderFactoryBoundaryInterface() {
            public String[] getSupportedFeatures() {
                return new String[] {"A"};
            }

            public InvocationHandler createWebView(WebView webView) {
                created.add(webView);
                return webViewHandler;
            }

            public InvocationHandler getStatics() {
                return staticsHandler;
            }

            public InvocationHandler getWebkitToCompatConverter() {
                return converterHandler;
            }
        });
        assertArrayEquals(new String[] {"A"}, adapter.getSupportedFeatures());
        // Each boundary result is a proxy whose handler is the one the factory returned;
        // createWebView passes the WebView through (null here) and is called exactly once.
        assertSame(webViewHandler, Proxy.getInvocationHandler(adapter.createWebView(null)));
        assertEquals(1, created.size());
        assertSame(staticsHandler, Proxy.getInvocationHandler(adapter.getStatics()));
        assertSame(converterHandler, Proxy.getInvocationHandler(adapter.getWebkitToCompatConverter()));
    }

    @Test
    public void parcelFieldsAreSizedFoundAndNested() {
        Parcel parcel = Parcel.obtain();
        ParcelDataReader writer = new ParcelDataReader(parcel);
        // Each writeField call writes two header ints; the following writeInt calls are that
        // field's payload.
        writer.writeField(1);
        parcel.writeInt(11);
        writer.writeField(2);
        parcel.writeInt(22);
        parcel.writeInt(23);
        writer.writeField(3);
        parcel.writeInt(33);

        // Each size runs from its size slot to the next field: two header ints and the payload.
        parcel.setDataPosition(0);
        assertEquals(12, parcel.readInt());
        parcel.setDataPosition(12);
        // Field 1 is 12 bytes (8 header bytes + one payload int) and starts at 0; field 2 is 16
        // bytes (8 + two ints) and starts at 12, so field 3 starts at 28.
        assertEquals(16, parcel.readInt());

        parcel.setDataPosition(0);
        ParcelDataReader reader = new ParcelDataReader(parcel);
        assertTrue(reader.seekField(2));
        // Seeking to field 2 leaves the position just after its header, at 20, so the next int
        // read is 22.
        assertEquals(22, parcel.readInt());
        parcel.setDataPosition(20);
        ParcelDataReader child = reader.createChild();
        assertEquals(20, child.dataStart);
        // The child covers field 2's payload, from 20 to 28, which ends where field 3 begins.
        assertEquals(28, child.dataEnd);
        // The child shares its parent's cache objects rather than getting new ones.
        assertSame(reader.readCache, child.readCache);
        // Seeking stops once the current key sorts after the target as text.
        assertFalse(reader.seekField(1));
        // Gives the parcel back to the platform's pool; it must not be used afterwards.
        parcel.recycle();
    }

    @Test
    public void valueIteratorWalksOffsetAndRemovesLastReturned() {
        ValueList list = new ValueList(new Object[] {"a", 1}, new Object[] {"b", 2}, new Object[] {"c", 3});
        ValueIterator values = new ValueIterator(list, 1);
        // remove is only allowed after next; before any next it throws.
        assertThrows(IllegalStateException.class, values::remove);
        assertEquals(1, values.next());
        assertEquals(2, values.next());
        // This removes the entry holding 2, the one last returned; a second remove without another
        // next throws.
        values.remove();
        assertThrows(IllegalStateException.class, values::remove);
        // Iteration carries on after the removal without skipping the next entry.
        assertEquals(3, values.next());
        assertFalse(values.hasNext());
        assertThrows(NoSuchElementException.class, values::next);

        List<Object> keys = new ArrayList<>();
        new ValueIterator(list, 0).forEachRemaining(keys::add);
        // Offset 0 reads the first value of each entry; "b" is gone, so the removal reached the
        // list itself.
        assertEquals(Arrays.asList("a", "c"), keys);
    }

    @Test
    public void versionNumbersAndTrimRules() {
        // Surrounding spaces and a lowercase leading "v" are dropped, and the "-beta.4" suffix is
        // cut off, giving three parts.
        assertEquals(Arrays.asList(1L, 2L, 3L), VersionParser.parseVersionNumbers(" v1.2.3-beta.4 "));
        // An uppercase "V" is not dropped, so "V2" counts as 0, while "+5" reads as 5.
        assertEquals(Arrays.asList(0L, 5L), VersionParser.parseVersionNumbers("V2.+5"));
        // Empty and non-numeric parts count as 0, but they still count as parts: four parts give
        // four numbers.
        assertEquals(Arrays.asList(1L, 0L, 0L, 0L), VersionParser.parseVersionNumbers("1..x.-"));
        // A part that overflows long becomes 0, while Long.MAX_VALUE itself is kept.
        assertEquals(Arrays.asList(Long.MAX_VALUE, 0L),
                VersionParser.parseVersionNumbers("9223372036854775807.9223372036854775808"));

        // Trimming also removes the ideographic space, tabs and newlines at both ends, but keeps
        // inner spaces.
        assertEquals("a b", WhitespaceTrimmer.trim("\u3000\t a b \n").toString());
        // The no-break space counts as whitespace too, so a string that is all blanks trims to "".
        assertEquals("", WhitespaceTrimmer.trim("  \u00a0 ").toString());
    }
}
