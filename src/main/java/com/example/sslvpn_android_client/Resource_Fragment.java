/*
 * Shows the VPN resources the service manager reports as a list, filtered by a resource group
 * picked from a drop-down popup. On first view creation initResList parses the service's JSON into
 * groupNames and groupMap, then setOutResList fills outResList, which the list adapter reads
 * directly. Picking a group in the popup refills outResList in place and notifies the adapter.
 * Tapping a shortcut or web row opens its URL in a viewer. A back-to-top button appears once the
 * list is scrolled past its first row.
 */
package com.example.sslvpn_android_client;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.example.sslvpn_android_sdk.VPNServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.callatec.sslvpn.Utils.IpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resource_Fragment extends Fragment {

  /**
   * Type tags stored on each Resource; the click handler and the list adapter branch on them.
   */
  private final String TYPE_IP = "ip";
  private final String TYPE_WEB = "web";
  private final String TYPE_SHORTCUT = "shortcut";

  private String url;
  private TextView resouceGroupName;
  private Button popupwindowbutton;
  private ListView list_resource;
  private int width;
  private String stringAllResource;
  private ImageView toTopBtn;
  // 资源列表适配器
  private ResourceListAdapter resAdapter;
  private ResourceGroupAdapter resGroupAdapter;
  /**
   * Resources shown in the list; both adapters' source list instances are reused, so this list is
   * only cleared and refilled, never reassigned.
   */
  private List<Resource> outResList = new ArrayList<Resource>();

  private VPNServiceManager vpnserviceManager;
  private View rootView;
  private List<ResourceGroup> groupNames = new ArrayList<ResourceGroup>();
  // 资源组名
  private ListView listResouceGroup;
  /**
   * Index in groupNames of the selected group; 0 is the "all" entry added first in initResList,
   * and the group adapter shows its check icon only at this index.
   */
  private int lastPosition = 0;
  // 资源组名与此组名下应包含的资源数据对应关系
  private Map<String, List<Resource>> groupMap = new HashMap<>();
  private PopupWindow window;

  // 初始化资源列表
  private void initResList() {
	//创建一个选项为”全部(也就是所有资源)“的组，并将该组添加到groupNames
    ResourceGroup resGro = new ResourceGroup(stringAllResource);
    // Added before any parsing, so the "all" entry exists at index 0 even when the data is null or
    // malformed.
    groupNames.add(resGro);
    
    // Expected shape: {"data":[{"ResourceGroups":[{"Name":..., "ShortCut":[...], "Web":[...],
    // "IP":[...]}]}]}; only the first element of data is read.
    String data = vpnserviceManager.getResourceInfo();
    if (data == null) {
      return;
    }
    System.out.println("data:   " + data);
    
    // A JSONException stops parsing at that point; groups already added stay in groupNames and
    // groupMap.
    try {
      JSONObject obj = new JSONObject(data);
      //JSONArray一个数组
      JSONArray jsonArrayData = obj.optJSONArray("data");

      if (jsonArrayData == null) {
        return;
      }
      //JSONObject一个类
      JSONObject dataObject = jsonArrayData.optJSONObject(0);
      if (dataObject == null) {
        return;
      }
      //最外层数组
      JSONArray jsonArrResGroup = dataObject.optJSONArray("ResourceGroups");
      if (jsonArrResGroup == null) {
        return;
      }
      //循环遍历最外层数组，获取每个最外层数组中的每个类，再从每个类中获取相关组信息
      for (int i = 0; i < jsonArrResGroup.length(); i++) {
        // Per-group list; shortcuts come first, then web entries, then IP entries, which is their
        // display order within a group.
        List<Resource> temp = new ArrayList<Resource>();
        JSONObject objectRes = jsonArrResGroup.optJSONObject(i);
        //获取每个资源组中的shortcut
        JSONArray shortArrObj = objectRes.optJSONArray("ShortCut");
        for (int j = 0; shortArrObj != null && j < shortArrObj.length(); j++) {

          JSONObject shortObject = shortArrObj.getJSONObject(j);

          // optInt returns 0 when Hide is absent, so an entry without the key is shown; e.g.
          // shortcuts with Hide 0 and 1 yield one row.
          int hide = shortObject.optInt("Hide");
          //0表示显示，1表示隐藏

          if (hide == 0) {
            Resource res = new Resource();
            res.setType(TYPE_SHORTCUT);
            res.setName(shortObject.optString("Name"));
            res.setHref(shortObject.optString("Href"));
            res.setHost(shortObject.optString("Host"));
            res.setHide(shortObject.optInt("Hide"));
            res.setImageId(R.mipmap.ie2x);

            temp.add(res);
          }

        }

        //获取每个资源组中的web
        JSONArray webArrObj = objectRes.optJSONArray("Web");
        // Web entries have no Hide check, so every one is added.
        for (int k = 0; webArrObj != null && k < webArrObj.length(); k++) {
          JSONObject webObject = webArrObj.getJSONObject(k);

          Resource res = new Resource();
          res.setType(TYPE_WEB);
          res.setName(webObject.optString("Name"));
          res.setHref(webObject.optString("Href"));
          res.setImageId(R.mipmap.ie2x);

          temp.add(res);

        }

        //获取每个资源组中的IP
        JSONArray IPArrObj = objectRes.optJSONArray("IP");
        for (int n = 0; IPArrObj != null && n < IPArrObj.length(); n++) {
          JSONObject IPObject = IPArrObj.getJSONObject(n);

          int hide = IPObject.optInt("Hide");
          if (hide == 0) {
            Resource res = new Resource();
            res.setType(TYPE_IP);
            res.setName(IPObject.optString("Name"));
            res.setHost(IPObject.optString("Net"));
            res.setMaskLen(IpUtils.getMaskLen(IPObject.optString("Mask")));
            res.setHide(IPObject.optInt("Hide"));
            res.setImageId(R.mipmap.ip2x);

            temp.add(res);
          }

        }

        // getString throws when Name is missing, which ends the loop through the catch below.
        ResourceGroup rg = new ResourceGroup(objectRes.getString("Name"));
        groupNames.add(rg);

        groupMap.put(objectRes.getString("Name"), temp);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * On API level 8 and above the list scrolls smoothly; older versions jump straight to the
   * position.
   */
  private void setListViewPos(ListView lis, int pos) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      lis.smoothScrollToPosition(pos);
    } else {
      lis.setSelection(pos);
    }
  }

  /**
   * Rebuilds outResList for the chosen group; the "all" label merges every group's list in HashMap
   * iteration order, which need not match the server's group order.
   */
  private void setOutResList(String groupName) {
    if (groupName == "") {
      return;
    }

    outResList.clear();
    if (groupName == stringAllResource) {
      Iterator<Map.Entry<String, List<Resource>>> entries = groupMap.entrySet().iterator();
      while (entries.hasNext()) {
        Map.Entry<String, List<Resource>> entry = entries.next();
        outResList.addAll(entry.getValue());
      }
    } else {
      // addAll throws on null, so groupName is expected to be a key put by initResList.
      outResList.addAll(groupMap.get(groupName));
    }

  }

  /**
   * Builds a new popup and group adapter on each call, sized to the screen width stored in
   * onCreateView.
   */
  private void showPopup(View v) {

    LayoutInflater inflater = getActivity().getLayoutInflater();
    View contentView = inflater.inflate(R.layout.popupwindow, null);

    listResouceGroup = contentView.findViewById(R.id.listresoucegroup);
    listResouceGroup.setDivider(new ColorDrawable(Color.GRAY));
    listResouceGroup.setDividerHeight(1);

    resGroupAdapter =
        new ResourceGroupAdapter(getActivity(), R.layout.resource_group_item, groupNames);

    listResouceGroup.setAdapter(resGroupAdapter);
    window = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
    window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
    window.setFocusable(true);
    // Focusable plus outside-touchable with a background set lets a tap outside or the back key
    // close the popup, which fires the dismiss listener below.
    window.setOutsideTouchable(true);
    window.update();
    // Dims the activity while the popup is open; the dismiss listener restores alpha 1.
    this.backgroundAlpha(getActivity(), 0.5f);// 设置透明度
    window.showAsDropDown(popupwindowbutton, 0, 10);

    // popupwindow 关闭时恢复透明度
    window.setOnDismissListener(new OnDismissListener() {

      @Override
      public void onDismiss() {
        backgroundAlpha(getActivity(), 1f);
      }
    });
    // 资源组选中事件
    listResouceGroup.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissing first means even a re-tap of the current group closes the popup before the
        // early return.
        window.dismiss();

        if (lastPosition == position) {
          return;
        }
        lastPosition = position;
        String str = groupNames.get(position).getName();
        resouceGroupName.setText(str);
        // The list contents are replaced, so the back-to-top button is hidden until the next
        // scroll shows it again.
        toTopBtn.setVisibility(View.GONE);
        setOutResList(str);

        // The adapter holds outResList itself, so this notify is what redraws it with the refilled
        // data.
        resAdapter.notifyDataSetChanged();
      }
    });
  }

  /**
   * Sets the whole activity window's alpha and turns on the dim-behind flag; called with 0.5 on
   * show and 1 on dismiss.
   */
  public void backgroundAlpha(Activity context, float al) {
    WindowManager.LayoutParams lp = context.getWindow().getAttributes();
    lp.alpha = al;
    context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    context.getWindow().setAttributes(lp);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view and its data are built only once; a later call detaches the cached rootView from
    // its old parent so it can be attached again.
    if (rootView != null) {
      ViewGroup parent = (ViewGroup) rootView.getParent();
      if (parent != null) {
        parent.removeView(rootView);
      }
    } else {
      rootView = inflater.inflate(R.layout.fragment_resource, container, false);
      vpnserviceManager = VPNServiceManager.getVpnServiceManager();

      resouceGroupName = rootView.findViewById(R.id.resoucegroupname);
      popupwindowbutton = rootView.findViewById(R.id.popupwindowbutton);
      list_resource = rootView.findViewById(R.id.list_resource1);
      toTopBtn = rootView.findViewById(R.id.bacToTopBtn);

      // The localized label is both the "all" group's name and the key setOutResList checks for
      // merging every group.
      stringAllResource = getString(R.string.all_resource);
      // initResList must run first so groupMap is filled before the list is built from it.
      initResList();
      setOutResList(stringAllResource);
      resAdapter =
          new ResourceListAdapter(getActivity(), R.layout.resource_item, outResList);
      list_resource.setAdapter(resAdapter);
    }
    // Recomputed on every call; it is the popup width used by showPopup.
    width = getActivity().getWindowManager().getDefaultDisplay().getWidth(); 
    popupwindowbutton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showPopup(popupwindowbutton);
      }
    });

    list_resource.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // IP rows return without opening anything; shortcut Href is used as is.
        String type = outResList.get(position).getType();
        if (type == TYPE_IP) {
          return;
        } else if (type == TYPE_SHORTCUT) {
          url = outResList.get(position).getHref();
        } else if (type == TYPE_WEB) {
          url =
              VPNServiceManager.host + outResList.get(position).getHref() + "?sslid="
                  + VPNServiceManager.session;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        getActivity().startActivity(intent);
      }
    });
    list_resource.setOnScrollListener(new OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
       //如果你的可见项的总的数量小于总的项数的时候 
    	//说明它是一个可以滚动的ListView，会有滚动事件的
    	
        if (totalItemCount > visibleItemCount) {
          // Only checked when the list holds more rows than fit on screen; the button shows once
          // the first visible row is past 0 and hides back at 0.
          if (list_resource.getFirstVisiblePosition() == 0) {

            toTopBtn.setVisibility(View.GONE);
          }
          if (list_resource.getFirstVisiblePosition() > 0) {

            toTopBtn.setVisibility(View.VISIBLE);
          }
        }
      }
    });

    toTopBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setListViewPos(list_resource, 0);
      }
    });
    return rootView;
  }

  /**
   * Renders outResList rows; the icon comes from the resource, and IP rows show host/maskLen in
   * gray while other types show Href under a black name.
   */
  public class ResourceListAdapter extends ArrayAdapter<Resource> {
    private Context context;
    private List<Resource> objects;

    public ResourceListAdapter(Context context, int textViewResourceId, List<Resource> objects) {
      // The base adapter gets no list, so getCount and getItem are overridden to read the shared
      // list passed in.
      super(context, textViewResourceId);
      this.objects = objects;
      this.context = context;
    }

    @Override
    public int getCount() {
      return objects.size();
    }

    @Override
    public Resource getItem(int position) {
      return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    class ViewHolder {
      ImageView imageView;
      TextView resourceName;
      TextView resourceAddress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
      View view = null;
      ViewHolder viewHolder = null;
      // A recycled row already carries its ViewHolder as its tag, so the child views are looked up
      // only when a row is first inflated.
      if (convertView == null) {
        viewHolder = new ViewHolder();
        LayoutInflater flater = LayoutInflater.from(context);
        view = flater.inflate(R.layout.resource_item, null);
        viewHolder.imageView = view.findViewById(R.id.item_image);
        viewHolder.resourceName = view.findViewById(R.id.item_title);
        viewHolder.resourceAddress = view.findViewById(R.id.item_data);
        view.setTag(viewHolder);
      } else {
        view = convertView;
        viewHolder = (ViewHolder) convertView.getTag();
      }

      Resource resource = objects.get(position);
      if (resource != null) {
        viewHolder.imageView.setBackgroundResource(resource.getImageId());
        viewHolder.resourceName.setText(resource.getName());
        viewHolder.resourceAddress.setTextColor(Color.GRAY);
        if (TYPE_IP == resource.getType()) {
          viewHolder.resourceName.setTextColor(Color.GRAY);
          String ipAddress = resource.getHost() + "/" + resource.getMaskLen();
          viewHolder.resourceAddress.setText(ipAddress);
        } else {
          viewHolder.resourceName.setTextColor(Color.BLACK);
          viewHolder.resourceAddress.setText(resource.getHref());
        }
      }
      return view;
    }
  }

  /**
   * Renders groupNames in the popup, showing each group's icon only on the row at lastPosition.
   */
  public class ResourceGroupAdapter extends ArrayAdapter<ResourceGroup> {
    private Context context;
    private List<ResourceGroup> objects;

    public ResourceGroupAdapter(Context context, int textViewResourceId,
        List<ResourceGroup> objects) {
      super(context, textViewResourceId);
      this.objects = objects;
      this.context = context;
    }

    @Override
    public int getCount() {
      return objects.size();
    }

    @Override
    public ResourceGroup getItem(int position) {
      return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    class ViewHolder {
      ImageView imageView;
      TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
      View view = null;
      ViewHolder viewHolder = null;
      if (convertView == null) {
        viewHolder = new ViewHolder();
        LayoutInflater flater = LayoutInflater.from(context);
        view = flater.inflate(R.layout.resource_group_item, null);
        viewHolder.imageView = view.findViewById(R.id.right);
        viewHolder.title = view.findViewById(R.id.resource_group_name);
        view.setTag(viewHolder);
      } else {
        view = convertView;
        viewHolder = (ViewHolder) convertView.getTag();
      }

      ResourceGroup resourcegroup = objects.get(position);
      if (resourcegroup != null) {
        viewHolder.imageView.setBackgroundResource(resourcegroup.getImage());
        viewHolder.title.setText(resourcegroup.getName());
        if (position == lastPosition) {
          viewHolder.imageView.setVisibility(View.VISIBLE);
        } else {
          // INVISIBLE rather than GONE keeps the icon's space so titles stay aligned across rows.
          viewHolder.imageView.setVisibility(View.INVISIBLE);
        }
      }
      return view;
    }
  }

}
