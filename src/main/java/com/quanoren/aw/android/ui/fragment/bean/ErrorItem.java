/*
 * Immutable title and message for the single placeholder row. The message may be null, as in the
 * empty-folder case.
 */
package com.quanoren.aw.android.ui.fragment.bean;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The one row a listing shows in place of its entries: why there are none, with an optional
 * message under the title.
 */
@Getter
@RequiredArgsConstructor
public class ErrorItem {
    private final String title;
    private final String message;
}
