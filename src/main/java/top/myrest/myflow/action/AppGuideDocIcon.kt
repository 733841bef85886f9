/*
 * Supplies the help icon that the guide toolbar draws, as a composable taking the pin and the
 * toolbar.
 */
package top.myrest.myflow.action

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Help
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionToolbar

internal object AppGuideDocIcon {
    /**
     * The pin is ignored. The icon is a square of the toolbar's iconSize, wrapped in the toolbar's
     * hover effect.
     */
    val content: (@Composable (ActionKeywordPin, ActionToolbar) -> Unit) = { _, it ->
        it.hoverable {
            // The outlined Help icon is tinted with the theme's onSecondary colour and has an
            // empty onClick. The toolbar's own onClick opens the guide.
            Icon(
                imageVector = Icons.Outlined.Help,
                contentDescription = "Help",
                modifier = Modifier.height(it.iconSize).width(it.iconSize).onClick(onClick = {}),
                tint = MaterialTheme.colors.onSecondary
            )
        }
    }
}
