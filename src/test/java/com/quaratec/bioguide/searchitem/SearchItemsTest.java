/*
 * Checks each kind of search item on the search screen: plain text fields, checkboxes, multiple
 * choices with colours or icons, hierarchic choices, a log-scale range bar and autocomplete
 * fields. Each test opens the screen through SearchActivityTest's helpers, drives one kind of row
 * and compares the resulting expression, which is key-sorted, with an expected string. The
 * autocomplete tests share `choose`, which waits for suggestions and picks the first one.
 */
package com.quaratec.bioguide.searchitem;

import static com.quaratec.bioguide.search.SearchActivityTest.check;
import static com.quaratec.bioguide.search.SearchActivityTest.choices;
import static com.quaratec.bioguide.search.SearchActivityTest.dragMaxToMiddle;
import static com.quaratec.bioguide.search.SearchActivityTest.expression;
import static com.quaratec.bioguide.search.SearchActivityTest.ok;
import static com.quaratec.bioguide.search.SearchActivityTest.openFromTaxonList;
import static com.quaratec.bioguide.search.SearchActivityTest.row;
import static com.quaratec.bioguide.search.SearchActivityTest.search;
import static com.quaratec.bioguide.search.SearchActivityTest.tab;
import static com.quaratec.bioguide.search.SearchActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.search.SearchActivity;
import com.quaratec.bioguide.ui.LogRangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each kind of search item on the search screen, as opened from the taxon list's filter menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchItemsTest {

    /**
     * Gives the field focus before setting its text, as a user tapping into it and typing would.
     */
    private static void type(View row, int field, String text) {
        TextView view = row.findViewById(field);
        view.requestFocus();
        view.setText(text);
    }

    /**
     * Text on row 1 searches names and text on row 2 searches full text; the surrounding spaces of
     * " Parus " are trimmed away in the expression.
     */
    @Test
    public void simpleTextsSearchNamesAndFullText() throws Exception {
        SearchActivity search = openFromTaxonList().get();
        ListView general = tab(search, 0, 11);
        type(row(general, 1), R.id.search_item_simple_text_value, " Parus ");
        type(row(general, 2), R.id.search_item_simple_text_value, "feeder");
        assertEquals("{fulltext=feeder, text=Parus}", expression(search(search)));
    }

    @Test
    public void checkboxesSearchHereWithSoundWithImage() throws Exception {
        SearchActivity search = openFromTaxonList().get();
        ListView general = tab(search, 0, 11);
        // Position 10 is clicked twice, so it toggles back off; only rows 6 and 9 remain ticked,
        // which is why the expression has just here and has_audio.
        for (int position : new int[] {6, 9, 10, 10}) {
            row(general, position).findViewById(R.id.search_item_checkbox_value).performClick();
        }
        assertEquals("{has_audio=1, here=1}", expression(search(search)));
    }

    /**
     * Choice rows show a colour swatch or an icon, and a multiple choice sums up its ticked
     * entries in the row and as search_title.
     */
    @Test
    public void multipleChoicesOfRanksAndTraitsWithIconsOrColours() throws Exception {
        SearchActivity search = openFromTaxonList().get();
        ListView general = tab(search, 0, 11);
        ListView colours = choices(row(general, 8));
        // The first colour choice has an opaque black ColorDrawable background, 0xff000000.
        assertEquals(0xff000000, ((ColorDrawable) colours.getChildAt(0)
                .findViewById(R.id.search_item_multiple_choice_item_image).getBackground()).getColor()); // Black
        ok();
        ListView ranks = choices(row(general, 4));
        assertEquals("Species", ((TextView) row(ranks, 7).findViewById(R.id.search_item_multiple_choice_item_textview)).getText());
        check(ranks, 7);
        check(ranks, 8);
        ok();
        // The row's summary joins the ticked choices with ", " in list order.
        assertEquals("Taxonomic rank: Species, Subspecies", text(row(general, 4)));

        ListView trends = choices(row(tab(search, 1, 11), 1)); // Population trend, icons from the assets
        ImageView icon = trends.getChildAt(0).findViewById(R.id.search_item_multiple_choice_item_image);
        // A decoded asset icon is wider than 1 px, which tells it apart from an empty placeholder.
        assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() > 1);
        // Confirming with nothing ticked adds nothing, so the expression holds only the rank entry
        // and its title.
        ok();
        assertEquals("{rank=8000000,9000000, search_title=Species, Subspecies}", expression(search(search)));
    }

    /**
     * A parent in a hierarchic choice hides its children until expanded, and ticking the parent
     * ticks its children.
     */
    @Test
    public void hierarchicChoiceExpandsCollapsesAndChecksTheChildrenWithTheParent() throws Exception {
        SearchActivity search = openFromTaxonList().get();
        ListView general = tab(search, 0, 11);
        ListView habitats = choices(row(general, 7));
        View expand = habitats.getChildAt(0).findViewById(R.id.search_item_multiple_choice_item_expand);
        // While collapsed, the child's slot is not a ViewGroup row, so the child is not shown.
        assertFalse(habitats.getChildAt(1) instanceof ViewGroup); // Deciduous forest hidden
        expand.performClick();
        Sample.idle();
        assertEquals("Deciduous forest", ((TextView) habitats.getChildAt(1).findViewById(R.id.search_item_multiple_choice_item_textview)).getText());
        check(habitats, 0); // Forest
        // Child 2 was never tapped; it is checked only because its parent at 0 was.
        assertTrue(((CheckBox) habitats.getChildAt(2).findViewById(R.id.search_item_multiple_choice_item_checkbox)).isChecked());
        expand.performClick();
        Sample.idle();
        // Collapsing hides the children again but keeps them ticked, as the summary below shows.
        assertFalse(habitats.getChildAt(1) instanceof ViewGroup);
        ok();
        assertEquals("Habitat: Forest, Deciduous forest, Coniferous forest", text(row(general, 7)));
        // All three ticked values, parent and children, go into one trait entry.
        assertEquals("{search_title=Forest, Deciduous forest, Coniferous forest, trait21,2,-1=1,2,3}", expression(search(search)));
    }

    @Test
    public void logRangeThumbDraggedChangesTheValueLabelledInUnits() throws Exception {
        SearchActivity search = openFromTaxonList().get();
        // The bar spans 0.01 to 10 m on a log scale.
        LogRangeSeekBar<?> length = row(tab(search, 1, 11), 4).findViewById(R.id.search_item_range_value); // 0.01-10 m
        dragMaxToMiddle(length);
        assertEquals(0.01, length.getSelectedMinValue().doubleValue(), 1e-9);
        // On a log scale the middle of log10 0.01 = −2 and log10 10 = 1 is −0.5, and 10^−0.5 =
        // √0.1 ≈ 0.316 m.
        assertEquals(Math.sqrt(0.1), length.getSelectedMaxValue().doubleValue(), 1e-9); // halfway on the log scale
        // valueToString is private, so it is called by reflection; 0.316 m / 0.3048 = 1.04 ft, and
        // the untouched min 0.01 m = 0.394 in.
        assertEquals("1.04 ft", ReflectionHelpers.callInstanceMethod(length, "valueToString", // its thumb's label
                ClassParameter.from(Number.class, length.getSelectedMaxValue())));
        String expression = expression(search(search));
        // Only the start is compared, because the max value carries more digits after 0.316.
        assertTrue(expression, expression.startsWith("{search_title=Length: 0.394 in to 1.04 ft, trait40,2,2=to0.316"));
    }

    /** Types into an autocomplete field and taps its first suggestion; returns the field. */
    private static AutoCompleteTextView choose(View row, String typed) throws Exception {
        AutoCompleteTextView field = row.findViewById(R.id.search_item_autocomplete_value);
        field.requestFocus();
        field.setText(typed);
        // Suggestions are filtered asynchronously, so this polls until the adapter holds any.
        Sample.waitFor(() -> field.getAdapter().getCount() > 0);
        field.showDropDown(); // as a device does once they arrive (Robolectric's window counts as not shown)
        Sample.idle();
        // The suggestion list lives in the private popup field, so it is read by reflection;
        // tapping its first row makes the field take that suggestion.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, suggestions.getItemIdAtPosition(0));
        Sample.idle();
        return field;
    }

    /**
     * Row 3 suggests lists by name and row 5 suggests taxa; choosing one of each gives a list id
     * and a descendant_of id.
     */
    @Test
    public void autocompletesSuggestListsByNameAndTaxaToDescendFrom() throws Exception {
        Sample.install(false, Sample.BIRDS);
        SearchActivity search = openFromTaxonList().get();
        ListView general = tab(search, 0, 11);
        assertEquals("Birds at the feeder", choose(row(general, 3), "feed").getText().toString());
        assertEquals("Tits", choose(row(general, 5), "Pari").getText().toString());
        assertEquals("{descendant_of=103, list=1}", expression(search(search)));
    }

    /**
     * An autocomplete entry counts only while the field holds the text of a suggestion that was
     * taken.
     */
    @Test
    public void clearingOrRetypingAnAutocompleteFieldDropsItsChoice() throws Exception {
        Sample.install(false, Sample.BIRDS);
        SearchActivity search = openFromTaxonList().get();
        AutoCompleteTextView list = choose(row(tab(search, 0, 11), 3), "feed");
        assertEquals("{list=1, search_title=Birds at the feeder}", expression(search(search)));
        // Clearing the field drops the list choice, so the expression becomes empty.
        list.setText("");
        assertEquals("{}", expression(search(search)));
        // Typing over a taken suggestion also drops it, even though the field is not empty.
        choose(row(tab(search, 0, 11), 3), "feed").setText("Birds in the park"); // no suggestion taken
        assertEquals("{}", expression(search(search)));
    }

    /**
     * With every preferred language set to one the sample birds have no names in, the taxon
     * suggestion falls back to its scientific name.
     */
    @Test
    public void aTaxonWithoutCommonNameCanBeChosenToDescendFrom() throws Exception {
        Sample.install(false, Sample.BIRDS);
        SharedPreferences.Editor languages = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String order : new String[] {"primary", "secondary", "tertiary"}) {
            languages.putString("pref_ui_" + order + "_language", "cs"); // the sample birds have no Czech names
        }
        // commit() writes synchronously, so the screen opened next reads the new languages.
        languages.commit();
        SearchActivity search = openFromTaxonList().get();
        assertEquals("Paridae", choose(row(tab(search, 0, 11), 5), "Pari").getText().toString());
        // The title of the chosen taxon is the scientific name shown in the field.
        assertEquals("{descendant_of=103, search_title=Paridae}", expression(search(search)));
    }
}
