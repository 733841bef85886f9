package top.myrest.myflow.action.extension

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.runtime.Composable

// Hoverable content that shows the save icon
internal val saveIconContent: @Composable BoxScope.(Boolean) -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Save,
        contentDescription = "Save",
        tint = MaterialTheme.colors.onSecondary,
    )
}
