package kr.belvirex.easyappliance.data

/** Types of appliances. 가전 종류 **/
enum class DeviceType { WASHER, AIRCONDITIONER, REFRIGERATOR, TV, OTHER }
