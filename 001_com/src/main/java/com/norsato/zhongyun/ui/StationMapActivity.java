/*
 * Shows one station on an AMap map. The station is found by the id in the "object" extra, its
 * WGS84 point is parsed into a LatLng, and a titled, non-draggable marker is added there with its
 * info window open. When the map finishes loading, the camera centres on that point and zooms to
 * 15. The activity forwards its own lifecycle calls to the MapView.
 */
package com.norsato.zhongyun.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.ticket.KyStation;

public class StationMapActivity extends FragmentBaseActivity implements RadioGroup.OnCheckedChangeListener, AMap.OnMapLoadedListener {
	private AMap map;
	private MapView mapView;
	private RadioGroup gpsGroup;
	
	private LatLng stationLatLng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.station_map);
		initHeader("站点地图");
		mapView = (MapView)findViewById(R.id.map);
		// The saved state is passed on so the map view can restore itself. The other lifecycle
		// calls follow in onResume, onPause, onSaveInstanceState and onDestroy.
		mapView.onCreate(savedInstanceState);
		
		String stationId = getIntent().getStringExtra("object");
		
		KyStation station = (KyStation)serviceContainer.getEntityStore(KyStation.class).find(stationId);
		
		// On a new instance map is still null, so the map is fetched and the load listener
		// registered here.
		if (map == null) {
	         map = mapView.getMap();
	         map.setOnMapLoadedListener(this);
	    }
		
		// The radio group is hidden, so users cannot change the location mode through it.
		gpsGroup = (RadioGroup)findViewById(R.id.gps_radio_group);
		gpsGroup.setOnCheckedChangeListener(this);
		//隐藏Radio group按钮
		gpsGroup.setVisibility(View.GONE);
		
		MarkerOptions options = new MarkerOptions();
		// getPointWgs84() holds "longitude,latitude", longitude first. For example, "113.26,23.13"
		// becomes LatLng(23.13, 113.26). A missing comma throws ArrayIndexOutOfBoundsException,
		// and a non-number throws NumberFormatException.
		String[] split = station.getPointWgs84().split(",");
		double longitude = Double.valueOf(split[0]);
		double latitude = Double.valueOf(split[1]);
		
		stationLatLng = new LatLng(latitude,longitude);
		options.position(stationLatLng);//店站的坐标位置
		options.title(station.getName());//标题
		options.perspective(true);//开启3D效果
		options.draggable(false);//不能拖动
		//图片标记
		options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_mark_start_g));
		Marker marker = map.addMarker(options);
		marker.showInfoWindow();
		marker.setPosition(stationLatLng);
	}

	@Override  
    protected void onResume() {  
        super.onResume();  
        mapView.onResume();  
        }  
  
    @Override  
    protected void onPause() {  
        super.onPause();  
        mapView.onPause();  
    } 
    
    @Override  
    protected void onSaveInstanceState(Bundle outState) {  
        super.onSaveInstanceState(outState);  
        mapView.onSaveInstanceState(outState);  
    } 
    
    @Override  
    protected void onDestroy() {  
        super.onDestroy();  
        mapView.onDestroy();  
    } 
    
    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
    	// Any other id leaves the location type unchanged.
    	switch (id) {
		case R.id.gps_locate_button:
			//定位地图模式
			map.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
			break;
		case R.id.gps_rotate_button:
			//旋转模式
			map.setMyLocationType(AMap.LOCATION_TYPE_MAP_ROTATE);
			break;
		}
    }

	@Override
	public void onMapLoaded() {
		//更新当前地图可视区域，显示所在站点
		map.moveCamera(CameraUpdateFactory.changeLatLng(stationLatLng));
		//缩放15
		map.moveCamera(CameraUpdateFactory.zoomTo(15));
	}
}
