/*
 * Renders an admin form that collects a phone number, a label and an expiry text and passes them
 * to the view model, either to add a license or to reset a device. The three values live in
 * MutableState objects supplied by the caller, so the caller owns them and they keep their
 * contents across recompositions; nothing here clears them after a button is pressed. Each text
 * field writes straight into its own state, and both buttons read the same three states, trim them
 * and call different StockViewModel methods.
 */
package com.auction.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.auction.app.ui.theme.AccentBlue
import com.auction.app.ui.theme.AccentYellow
import com.auction.app.ui.theme.DarkBg
import com.auction.app.ui.theme.DarkSurface
import com.auction.app.ui.theme.TextMuted
import com.auction.app.ui.theme.TextPrimary
import com.auction.app.viewmodel.StockViewModel

@Composable
internal fun AdminPanelContent(
    licPhone: MutableState<String>,
    licLabel: MutableState<String>,
    licExpiry: MutableState<String>,
    viewModel: StockViewModel
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "生成授权码",
            color = AccentYellow, fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        // The length check runs on the raw input before non-digits are filtered out. For example,
        // pasting "138-1234-5678" (13 characters) is rejected and leaves the old value, while an
        // 11-character entry containing one letter is stored as 10 digits.
        OutlinedTextField(
            licPhone.value,
            { if (it.length <= 11) licPhone.value = it.filter { c -> c.isDigit() } },
            label = { Text("手机号(11位)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary, unfocusedTextColor = TextPrimary,
                cursorColor = AccentBlue, focusedBorderColor = AccentBlue, unfocusedBorderColor = TextMuted
            )
        )
        Spacer(Modifier.height(8.dp))

        // The label is free text with no length or character limit; only surrounding whitespace is
        // removed when a button sends it.
        OutlinedTextField(
            licLabel.value,
            { licLabel.value = it },
            label = { Text("备注标签") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary, unfocusedTextColor = TextPrimary,
                cursorColor = AccentBlue, focusedBorderColor = AccentBlue, unfocusedBorderColor = TextMuted
            )
        )
        Spacer(Modifier.height(8.dp))

        // The expiry is taken as plain text with no date format check here, so whatever is typed
        // reaches the view model trimmed but otherwise unchanged.
        OutlinedTextField(
            licExpiry.value,
            { licExpiry.value = it },
            label = { Text("到期日期") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary, unfocusedTextColor = TextPrimary,
                cursorColor = AccentBlue, focusedBorderColor = AccentBlue, unfocusedBorderColor = TextMuted
            )
        )
        Spacer(Modifier.height(8.dp))

        // Each button has weight(1f), so the two share the row width equally once the 8 dp spacer
        // is taken out.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // The button is enabled only when the phone state holds exactly 11 characters. Because
            // the field keeps digits only, that means 11 digits, so a 10-digit entry leaves both
            // buttons disabled.
            Button(
                {
                    // This non-empty check sits inside the click handler, separate from the
                    // enabled condition below.
                    if (licPhone.value.isNotEmpty()) {
                        viewModel.adminNewLicense(
                            licPhone.value.trim(),
                            licLabel.value.trim(),
                            licExpiry.value.trim()
                        )
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = licPhone.value.length == 11,
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentYellow)
            ) {
                Text("新增授权", color = DarkBg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.width(8.dp))

            // Takes the same three trimmed inputs as the add button but calls adminResetLicense.
            // Its dark container with yellow text swaps the add button's colours.
            Button(
                {
                    if (licPhone.value.isNotEmpty()) {
                        viewModel.adminResetLicense(
                            licPhone.value.trim(),
                            licLabel.value.trim(),
                            licExpiry.value.trim()
                        )
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = licPhone.value.length == 11,
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DarkSurface)
            ) {
                Text("重置设备", color = AccentYellow, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
