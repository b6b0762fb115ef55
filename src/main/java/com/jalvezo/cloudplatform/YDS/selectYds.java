/*
 * Activity for choosing a building, unit and room from a KY_Building → KY_Uint → KY_Room tree and
 * returning the chosen room's zh and mm strings to the caller. onCreate takes the tree from the
 * application object store or builds it from KY_YDS.yds rows, restores the last three indices from
 * preferences, and calls showRoom. Each of the three picker dialogs changes now_ld, now_dy or
 * now_fj, resets the lower levels, and ends in showRoom, which draws headers with counts plus the
 * room's fields. The bGo button saves the indices and finishes.
 */
package com.jalvezo.cloudplatform.YDS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.databinding.SelectYdsBinding;
import com.jalvezo.cloudplatform.ui.xwhActivity;

import java.util.ArrayList;

public class selectYds extends xwhActivity {


    SelectYdsBinding binding;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding= DataBindingUtil.setContentView(this,R.layout.select_yds);

        // Plain header labels, which showRoom replaces with labels carrying counts.
        binding.xz1.tvName.setText("楼栋");
        binding.xz2.tvName.setText("单元");
        binding.xz3.tvName.setText("房间");


        // The tree is rebuilt from KY_YDS.yds only when the store has none or an empty list. It is
        // then stored under "yds", so later opens reuse it.
        buildings=(ArrayList<KY_Building>) application.getObjects("yds");
        if (buildings==null||buildings.size()==0) {
            buildings = new ArrayList<>();

            // Each row gives building name [0], unit name [1], room name [2] and zh, mm, md5
            // [4..6]. The find methods look up before creating, so rows sharing names merge into
            // one node. Order of first appearance fixes the list indices.
            for (String[] items :
                    KY_YDS.yds) {
                KY_Building ld = findBuilding(items[0]);
                KY_Uint dy = findUint(ld, items[1]);
                findRoom(dy, items[2], items[3], items[4], items[5],items[6]);
            }
            application.saveObjects("yds", buildings);
        }

        // Indices default to 0 when never saved. They index the tree as built here, so they only
        // match if its order is the same as when they were saved.
        SharedPreferences pref=getSharedPreferences("ld",MODE_PRIVATE);
        if (pref!=null){
            now_ld = pref.getInt("ld", 0);
            now_dy = pref.getInt("dy", 0);
            now_fj = pref.getInt("fj", 0);
        }

        showRoom();

    }



    /**
     * Refreshes the three headers with counts and, when all three indices are set, the option
     * texts and the room's zh, mm and md5 fields.
     */
    private void showRoom() {


        // -1 at any level means that level has no selection, so the room fields are cleared
        // instead of filled.
        if (now_ld==-1||now_dy==-1||now_fj==-1){
            if (buildings!=null) {
                binding.xz1.tvName.setText(String.format("楼栋(%s)",String.valueOf(buildings.size())));

                if (now_ld!=-1){
                    binding.xz2.tvName.setText(String.format("单元(%s)",String.valueOf(buildings.get(now_ld).uints.size())));

                    if (now_dy!=-1){
                        binding.xz3.tvName.setText(String.format("房间(%s)",String.valueOf(buildings.get(now_ld).uints.get(now_dy).rooms.size())));
                    }else
                        binding.xz3.tvName.setText("房间");

                }else
                    binding.xz2.tvName.setText("单元");
            }else  binding.xz1.tvName.setText("楼栋");

            binding.xz2.tvName.setText(String.format("单元(%s)",String.valueOf(buildings.get(now_ld).uints.size())));
            binding.xz3.tvName.setText(String.format("房间(%s)",String.valueOf(buildings.get(now_ld).uints.get(now_dy).rooms.size())));


            // No room is chosen here, so no account data is shown.
            binding.tvZh.setText("");
            binding.tvMm.setText("");
            binding.tvMd5.setText("");



            return;
        }



        // Full selection path: counts at each level, e.g. "楼栋(5)", then the chosen names.
        binding.xz1.tvName.setText(String.format("楼栋(%s)",String.valueOf(buildings.size())));
        binding.xz2.tvName.setText(String.format("单元(%s)",String.valueOf(buildings.get(now_ld).uints.size())));
        binding.xz3.tvName.setText(String.format("房间(%s)",String.valueOf(buildings.get(now_ld).uints.get(now_dy).rooms.size())));

        binding.xz1.tvOption.setText(buildings.get(now_ld).name);
        binding.xz2.tvOption.setText(buildings.get(now_ld).uints.get(now_dy).name);
        binding.xz3.tvOption.setText(buildings.get(now_ld).uints.get(now_dy).rooms.get(now_fj).name);

        // These three texts are what bGo reads back, so they must reflect the current room.
        KY_Room r = buildings.get(now_ld).uints.get(now_dy).rooms.get(now_fj);
        binding.tvZh.setText(r.zh);
        binding.tvMm.setText(r.mm);
        binding.tvMd5.setText(r.md5);


    }

    /**
     * Built once in onCreate. Every index field points into this list or its children.
     */
    ArrayList<KY_Building> buildings;

    /**
     * Linear search by name keeps one building per distinct name. The building is appended only on
     * the first miss.
     */
    private KY_Building findBuilding(String name) {

        for (KY_Building ld :
                buildings) {
            if (ld.name.equals(name))
                return ld;
        }

        KY_Building ld = new KY_Building();
        ld.name = name;
        // The number is the name without "栋", left-padded with zeros to two characters: "3栋" → "3"
        // → "03". Longer results stay unchanged.
        ld.no = name.replace("栋", "");

        while (ld.no.length() < 2) ld.no = "0" + ld.no;

        buildings.add(ld);
        return ld;

    }

    /**
     * Same lookup-or-append as findBuilding, one level down inside building l.
     */
    private KY_Uint findUint(KY_Building l, String name) {
        for (KY_Uint uint :
                l.uints) {
            if (uint.name.equals(name))
                return uint;

        }
        KY_Uint u = new KY_Uint();
        u.name = name;
        // "2单元" → "2" → "02"; the zero-padding keeps numbers at least two characters long.
        u.no = name.replace("单元", "");
        while (u.no.length() < 2) u.no = "0" + u.no;

        l.uints.add(u);
        return u;
    }

    /**
     * Returns the existing room on a name match, so for duplicate names the first row's zh, mm and
     * md5 win and later ones are dropped.
     */
    private KY_Room findRoom(KY_Uint uint, String name, String no, String zh, String mm,String md5) {

        for (KY_Room room :
                uint.rooms) {
            if (room.name.equals(name))
                return room;

        }
        KY_Room r = new KY_Room();
        r.name = name;
        // The number is the room name, left-padded to four characters: "301" → "0301".
        r.no = name;
        r.zh = zh;
        r.mm = mm;
        r.md5=md5;

        while (r.no.length() < 4) r.no = "0" + r.no;
        uint.rooms.add(r);
        return r;
    }

    /**
     * Routes clicks on the three option texts to their dialogs and on bGo to returning the result.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view==binding.xz1.tvOption){
            XZ_LD();
        }
        if (view==binding.xz2.tvOption){
            XZ_DY();
        }
        if (view==binding.xz3.tvOption){
            XZ_FJ();
        }

        if (view==binding.bGo){
            // Nothing is returned until every level has a selection.
            if (now_ld==-1||now_dy==-1||now_fj==-1)return;

            // Saved indices are what the next onCreate restores.
            SharedPreferences pref=getSharedPreferences("ld",MODE_PRIVATE);
            if (pref!=null){
                SharedPreferences.Editor editor=pref.edit();
                editor.putInt("ld",now_ld);
                editor.putInt("dy",now_dy);
                editor.putInt("fj",now_fj);
                editor.commit();
            }

            // The shown texts go back as "phone" and "pass".
            Intent i=new Intent();
            i.putExtra("phone",binding.tvZh.getText().toString());
            i.putExtra("pass",binding.tvMm.getText().toString());

            setResult(RESULT_OK,i);
            finish();
            return;
        }

    }

    /**
     * Offers the building list as a single-choice dialog, preselecting now_ld.
     */
    private void XZ_LD() {
        // With fewer than two buildings there is nothing to switch to, so no dialog opens.
        if (buildings.size() < 2) return;
        ArrayList<String> xz = new ArrayList<>();
        for (KY_Building ld :
                buildings) {
            xz.add(ld.name);
        }
        AlertDialog.Builder s=new AlertDialog.Builder(this);

        s.setTitle("选择楼栋");






        s.setSingleChoiceItems(xz.toArray(new String[xz.size()]), now_ld, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                now_ld=i;
                binding.xz1.tvOption.setText(xz.get(i));
                dialogInterface.dismiss();

                binding.xz2.tvOption.setText("");
                binding.xz3.tvOption.setText("");

                // A new building invalidates the unit and room. Each falls back to its first entry
                // when one exists, otherwise to -1, which showRoom treats as incomplete.
                now_dy=-1;
                now_fj=-1;
                if (buildings.get(now_ld).uints.size()>0){
                    now_dy=0;
                    binding.xz2.tvOption.setText(buildings.get(now_ld).uints.get(now_dy).name);
                    if (buildings.get(now_ld).uints.get(now_dy).rooms.size()>0){
                        now_fj=0;
                        binding.xz3.tvOption.setText(buildings.get(now_ld).uints.get(now_dy).rooms.get(now_fj).name);
                    }
                }

               showRoom();

            }
        });

        AlertDialog aad=s.create();

        // Only the building dialog gets this window background.
        aad.getWindow().setBackgroundDrawableResource(R.drawable.back00);
        aad.show();
    }

    private void XZ_DY() {

        // Units can only be listed once a building is selected.
        if (now_ld==-1)return;

        // Like the building picker, a single unit opens no dialog.
        if (buildings.get(now_ld).uints.size() < 2) return;
        ArrayList<String> xz = new ArrayList<>();
        for (KY_Uint ld :
                buildings.get(now_ld).uints) {
            xz.add(ld.name);
        }
        AlertDialog.Builder s=new AlertDialog.Builder(this);
        s.setTitle("选择单元");
        s.setSingleChoiceItems(xz.toArray(new String[xz.size()]), now_dy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                now_dy=i;
                binding.xz2.tvOption.setText(xz.get(i));
                dialogInterface.dismiss();

                binding.xz3.tvOption.setText("");
                // Changing the unit resets the room to its first entry, or to -1 when the unit has
                // no rooms.
                now_fj=-1;

                if (buildings.get(now_ld).uints.get(now_dy).rooms.size()>0){
                    now_fj=0;
                    binding.xz3.tvOption.setText(buildings.get(now_ld).uints.get(now_dy).rooms.get(now_fj).name);
                }
                showRoom();
            }
        });
        AlertDialog aad=s.create();
        aad.show();
    }

    /**
     * Needs both building and unit selected. With fewer than two rooms there is nothing to pick.
     */
    private void XZ_FJ() {
        if (now_ld==-1||now_dy==-1)return;
        if (buildings.get(now_ld).uints.get(now_dy).rooms.size() < 2) return;
        ArrayList<String> xz = new ArrayList<>();
        for (KY_Room ld :
                buildings.get(now_ld).uints.get(now_dy).rooms) {
            xz.add(ld.name);
        }
        AlertDialog.Builder s=new AlertDialog.Builder(this);
        s.setTitle("选择房间");
        s.setSingleChoiceItems(xz.toArray(new String[xz.size()]), now_fj, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                now_fj=i;
                binding.xz3.tvOption.setText(xz.get(i));
                dialogInterface.dismiss();

                showRoom();
            }
        });

        AlertDialog aad=s.create();
        aad.show();
    }


    /**
     * Current indices into buildings, uints and rooms. -1 marks an unselected level.
     */
    private int now_ld =0;
    private int now_dy = 0;
    private int now_fj= 0;
}
