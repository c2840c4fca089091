/*
 * Function object that hands each handwriting document snapshot straight to the view model's send
 * method.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.core.model.HandwritingDocument
import com.brivaza.airpush.feature.transfer.HandwritingViewModel

private class HandwritingSendHandler(private val viewModel: HandwritingViewModel) : (HandwritingDocument) -> Unit {
    override fun invoke(snapshot: HandwritingDocument) {
        viewModel.send(snapshot)
    }
}
