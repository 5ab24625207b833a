// Stand-in for the unserved SeparatedEditText library (com.kenny.separatededittext): an EditText
// for verification codes that tells its TextChangedListener of every change and, once the code
// reaches its full length, of the completed code. The length is the layout's android:maxLength
// (6 when none is set).
package com.kenny.separatededittext;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * This stub draws as a plain EditText, with no separated boxes, underlines or cursor of its own,
 * unlike the library, which draws one cell per character; here only the change and completion
 * callbacks are kept, with completion firing when the text length equals the length filter's
 * maximum (6 by default).
 */
public class SeparatedEditText extends EditText {

    public interface TextChangedListener {
        void textChanged(CharSequence changeText);

        void textCompleted(CharSequence text);
    }

    private static final int DEFAULT_CODE_LENGTH = 6;

    private TextChangedListener textChangedListener;

    public SeparatedEditText(Context context) {
        super(context);
        init();
    }

    public SeparatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeparatedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (findLengthFilter() == null) {
            InputFilter[] filters = getFilters();
            InputFilter[] withLength = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, withLength, 0, filters.length);
            withLength[filters.length] = new InputFilter.LengthFilter(DEFAULT_CODE_LENGTH);
            setFilters(withLength);
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textChangedListener == null) return;
                String text = s.toString();
                textChangedListener.textChanged(text);
                if (text.length() == getCodeLength()) {
                    textChangedListener.textCompleted(text);
                }
            }
        });
    }

    private InputFilter.LengthFilter findLengthFilter() {
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) return (InputFilter.LengthFilter) filter;
        }
        return null;
    }

    private int getCodeLength() {
        InputFilter.LengthFilter filter = findLengthFilter();
        return filter == null ? DEFAULT_CODE_LENGTH : filter.getMax();
    }

    public void setTextChangedListener(TextChangedListener listener) {
        textChangedListener = listener;
    }
}
