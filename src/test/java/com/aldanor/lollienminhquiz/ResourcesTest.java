/*
 * Verifies under Robolectric that the generated R constants resolve to real, loadable resources
 * whose contents match their XML sources. The ids helper reflects an R nested class into a
 * name-to-id map, and values scans values/<tag>s.xml files with a regex; the tests cross-check
 * these two views. Relative paths to stubs/res, src/main/res and ../shared/resources.tsv mean the
 * tests must run from the module root.
 */
package com.aldanor.lollienminhquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.PopupMenu;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /**
     * getInt(null) reads static fields; a field that is not an int, such as R.styleable's arrays,
     * would throw IllegalArgumentException, which is why everyIdNamesItsResource skips that class.
     */
    private static Map<String, Integer> ids(Class<?> type) throws IllegalAccessException {
        Map<String, Integer> ids = new HashMap<>();
        for (Field field : type.getFields()) {
            ids.put(field.getName(), field.getInt(null));
        }
        return ids;
    }

    /**
     * For tag "color" this reads values/colors.xml under each directory. Only single-line entries
     * whose sole attribute is name are matched, and later directories overwrite earlier ones on a
     * duplicate name, so src/main/res wins over stubs/res. A missing file throws
     * NoSuchFileException.
     */
    private static Map<String, String> values(String tag, String... files) throws Exception {
        Map<String, String> values = new HashMap<>();
        Pattern entry = Pattern.compile("<" + tag + " name=\"(\\w+)\">(.*)</" + tag + ">");
        for (String file : files) {
            Matcher m = entry.matcher(Files.readString(Path.of(file, "values", tag + "s.xml")));
            while (m.find()) {
                values.put(m.group(1), m.group(2));
            }
        }
        return values;
    }

    @Test
    public void everyIdNamesItsResource() throws Exception {
        // Each field must resolve back to package:type/name, e.g. R.string.main_play to
        // com.aldanor.lollienminhquiz:string/main_play, which catches ids that collide or point
        // into another package.
        for (Class<?> type : R.class.getClasses()) {
            if (type == R.styleable.class) {
                continue;
            }
            for (Map.Entry<String, Integer> e : ids(type).entrySet()) {
                assertEquals("com.aldanor.lollienminhquiz:" + type.getSimpleName() + "/" + e.getKey(),
                        res.getResourceName(e.getValue()));
            }
        }
    }

    /**
     * Views without an id add View.NO_ID, which is harmless because only membership of real ids is
     * checked. A ViewStub also contributes the id its inflated view will get, since stubs are not
     * expanded here.
     */
    private static void collectIds(View view, Set<Integer> ids) {
        ids.add(view.getId());
        if (view instanceof ViewStub) {
            ids.add(((ViewStub) view).getInflatedId());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectIds(group.getChildAt(i), ids);
            }
        }
    }

    @Test
    public void layoutsInflateWithTheirIdsAndMenusWithTheirItem() throws Exception {
        Map<String, Set<Integer>> viewIds = new HashMap<>();
        for (Map.Entry<String, Integer> layout : ids(R.layout.class).entrySet()) {
            Set<Integer> found = new HashSet<>();
            // With a null parent, the root's layout params are dropped, but every view and its id
            // is still created; a layout that fails to inflate throws and fails the test.
            collectIds(LayoutInflater.from(context).inflate(layout.getValue(), null), found);
            viewIds.put("layout/" + layout.getKey() + ".xml", found);
        }
        // The layout count is fixed, so adding or removing a layout requires updating this number.
        assertEquals(26, viewIds.size());
        Map<String, Integer> rIds = ids(R.id.class);
        List<String> rows = Files.readAllLines(Path.of("../shared/resources.tsv"));
        int checked = 0;
        for (String row : rows) {
            // An id row names the id in column 1 and its declaring file in column 4; cell[4] is
            // read only for id rows.
            String[] cell = row.split("\t");
            if (cell[0].equals("id") && cell[4].startsWith("layout/")) {
                // If a row names a layout that is missing from R.layout, viewIds.get returns null
                // and the test errors with NullPointerException.
                assertTrue(cell[1], viewIds.get(cell[4]).contains(rIds.get(cell[1])));
                checked++;
            }
        }
        // All but eight R.id values must be confirmed by a layout row, so a new id without a row,
        // or a duplicated row, changes the total.
        assertEquals(rIds.size() - 8, checked);
        for (int menu : new int[] {R.menu.achievement, R.menu.apps_install}) {
            // PopupMenu needs an anchor; a bare View suffices because the menu is only inflated,
            // never shown.
            PopupMenu popup = new PopupMenu(context, new View(context));
            popup.inflate(menu);
            assertEquals(res.getString(R.string.action_settings),
                    popup.getMenu().findItem(R.id.action_settings).getTitle().toString());
        }
    }

    @Test
    public void valuesGiveWhatTheFilesSay() throws Exception {
        Map<String, Integer> strings = ids(R.string.class);
        Map<String, String> texts = values("string", "stubs/res", "src/main/res");
        // Equal sizes tie the regex scan to R.string: an entry the pattern cannot match, such as
        // one spanning lines, leaves texts short and fails here.
        assertEquals(strings.size(), texts.size());
        for (Map.Entry<String, String> e : texts.entrySet()) {
            assertEquals(e.getKey(), e.getValue(), res.getString(strings.get(e.getKey())));
        }
        Map<String, Integer> colors = ids(R.color.class);
        for (Map.Entry<String, String> e : values("color", "stubs/res", "src/main/res").entrySet()) {
            // Each color value must be a literal that Color.parseColor understands, such as
            // #RRGGBB, not a reference.
            assertEquals(e.getKey(), Color.parseColor(e.getValue()), res.getColor(colors.get(e.getKey())));
        }
        Map<String, Integer> dimens = ids(R.dimen.class);
        for (Map.Entry<String, String> e : values("dimen", "stubs/res", "src/main/res").entrySet()) {
            // Dimens are taken as dp: 16dp at density 2 must give exactly 32 pixels, since the
            // tolerance is 0.
            float dp = Float.parseFloat(e.getValue().replace("dp", ""));
            assertEquals(e.getKey(), dp * res.getDisplayMetrics().density, res.getDimension(dimens.get(e.getKey())), 0);
        }
        assertEquals(1, res.getInteger(R.integer.google_play_services_version));

        TypedArray style = context.obtainStyledAttributes(R.style.txt_success_style_large_black,
                new int[] {android.R.attr.textSize, android.R.attr.textColor});
        // A textSize of 22sp scales by scaledDensity rather than density, so at scaledDensity 1
        // the style must yield 22 pixels.
        assertEquals(22 * res.getDisplayMetrics().scaledDensity, style.getDimension(0, 0), 0.01);
        assertEquals(res.getColor(R.color.txt_color_black), style.getColor(1, 0));
        // Recycling returns the array to the framework's pool, so it must not be read afterwards.
        style.recycle();
        TypedArray theme = context.obtainStyledAttributes(R.style.AppDialogTheme,
                new int[] {android.R.attr.windowIsFloating});
        // The false default makes a missing windowIsFloating attribute fail the check.
        assertTrue(theme.getBoolean(0, false));
        theme.recycle();
    }

    @Test
    public void artMotionAndSoundLoad() throws Exception {
        for (int drawable : ids(R.drawable.class).values()) {
            assertNotNull(res.getDrawable(drawable, null));
        }
        for (Map.Entry<String, Integer> anim : ids(R.anim.class).entrySet()) {
            // Names starting with layout_animation_ are layout animations and are loaded as such;
            // cycle_7 is the one anim this loop skips.
            if (anim.getKey().startsWith("layout_animation_")) {
                assertNotNull(AnimationUtils.loadLayoutAnimation(context, anim.getValue()).getAnimation());
            } else if (anim.getValue() != R.anim.cycle_7) {
                assertNotNull(AnimationUtils.loadAnimation(context, anim.getValue()));
            }
        }
        assertTrue(AnimationUtils.loadAnimation(context, R.anim.shake).getInterpolator() instanceof CycleInterpolator);
        for (int sound : new int[] {R.raw.fail, R.raw.success}) {
            // Reading one byte shows each sound opens and is non-empty, since read returns -1 at
            // end of stream; try-with-resources closes the stream.
            try (InputStream in = res.openRawResource(sound)) {
                assertTrue(in.read() >= 0);
            }
        }
    }
}
