/*
 * Device id alias, device categories, and their Korean display names. The when is exhaustive, so
 * each new DeviceType needs a label.
 */
package kr.belvirex.easyappliance.data

/**
 * 가전 기기 식별자.
 */
typealias DeviceId = String

/**
 * 가전 기기 카테고리.
 */
enum class DeviceType {
    WASHER,
    AIRCONDITIONER,
    REFRIGERATOR,
    TV,
    OTHER,
}

/**
 * 한국어 라벨.
 */
fun DeviceType.koreanLabel(): String = when (this) {
    DeviceType.WASHER -> "세탁기"
    DeviceType.AIRCONDITIONER -> "에어컨"
    DeviceType.REFRIGERATOR -> "냉장고"
    DeviceType.TV -> "TV"
    DeviceType.OTHER -> "기기"
}
