/*
 * Renders a device picture from one reference string. If DeviceImages maps the reference to a
 * bundled resource, it draws that resource; otherwise it hands the string to Coil's AsyncImage as
 * the model. The lookup runs on every recomposition.
 */
package kr.belvirex.easyappliance.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import kr.belvirex.easyappliance.data.DeviceImages

/**
 * 기기 이미지 렌더러.
 * - DeviceImages 매핑이 있는 레퍼런스는 APK 번들 리소스로 렌더
 * - 매핑이 없는 레퍼런스는 Coil로 로딩 (ContentScale.Crop)
 */
@Composable
fun DeviceImage(
    imageRef: String,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    scale: ContentScale = ContentScale.Fit,
) {
    // Null means no bundled resource exists for this reference.
    val resId = DeviceImages.resForRef(imageRef)
    if (resId != null) {
        Image(
            painter = painterResource(resId),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = scale,
        )
    } else {
        // The scale argument is ignored on this path: loaded images always fill the bounds and
        // crop the overflow.
        AsyncImage(
            model = imageRef,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}
